// Stand-in for Realm's io.realm.RealmQuery: equality conditions on stored fields, all of which a
// row must meet.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class RealmQuery<E extends RealmModel> {
    private final Realm realm;
    private final Class<E> clazz;
    private final List<Field> fields = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    /** A null value matches a null field. */
    public RealmQuery<E> equalTo(String fieldName, String value) {
        // No type check: a non-String field never matches here, where Realm throws.
        fields.add(RealmStore.field(clazz, fieldName));
        values.add(value);
        return this;
    }

    public RealmResults<E> findAll() {
        realm.checkOpen();
        return new RealmResults<>(realm, clazz, realm.store.select(clazz, fields, values));
    }
}
