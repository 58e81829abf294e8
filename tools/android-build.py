#!/usr/bin/env python3
"""The Android part of the Maven build (bound at generate-sources).

- unpacks each AAR's classes.jar (and libs/*.jar) into target/classes (test-only AARs into target/test-classes);
- links src/main/res, the AARs' res and src/main/assets with Debian's aapt into target/pixelworld.ap_,
  writing com.evrarel.pixelworld.R and an R class for each library that has symbols;
- builds the stand-in native libraries of stubs/native into target/native;
- writes the test_config.properties through which Robolectric finds the manifest and the resources.
Usage: android-build.py <project dir> <build dir>
"""
import os, re, shutil, subprocess, sys, zipfile

base, build = sys.argv[1], sys.argv[2]
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
PACKAGE = "com.evrarel.pixelworld"
classes, test_classes = os.path.join(build, "classes"), os.path.join(build, "test-classes")
gen = os.path.join(build, "generated-sources", "r")
work = os.path.join(build, "aar-unpacked")
for d in (classes, test_classes, gen):
    os.makedirs(d, exist_ok=True)
shutil.rmtree(work, ignore_errors=True)


def unpack_jar(data, dest):
    import io
    with zipfile.ZipFile(io.BytesIO(data)) as jar:
        for name in jar.namelist():
            if name.endswith("/") or name.startswith("META-INF/") and not (
                    name.startswith("META-INF/services/") or name.endswith(".kotlin_module")):
                continue
            target = os.path.join(dest, name)
            os.makedirs(os.path.dirname(target), exist_ok=True)
            with open(target, "wb") as f:
                f.write(jar.read(name))


def patch_values(path):
    """aapt 1 reads neither <id name="x"/> nor a format on an android: attribute inside a declare-styleable."""
    text = open(path, encoding="utf-8").read()
    new = re.sub(r"<id\s+name=", '<item type="id" name=', text)
    new = re.sub(r'<attr\s+format="[^"]*"\s+(name="android:[^"]+")', r"<attr \1", new)
    new = re.sub(r'(<attr\s+name="android:[^"]+")\s+format="[^"]*"', r"\1", new)
    if new != text:
        open(path, "w", encoding="utf-8").write(new)


main_aars = sorted(os.listdir(os.path.join(build, "aar")))
test_aars = [a for a in sorted(os.listdir(os.path.join(build, "aar-test"))) if a not in main_aars]
libraries = []  # (package, R.txt text)
res_dirs = []
for aar_dir, names, dest in ((os.path.join(build, "aar"), main_aars, classes),
                             (os.path.join(build, "aar-test"), test_aars, test_classes)):
    for name in names:
        with zipfile.ZipFile(os.path.join(aar_dir, name)) as aar:
            entries = aar.namelist()
            for entry in entries:
                if entry == "classes.jar" or entry.startswith("libs/") and entry.endswith(".jar"):
                    unpack_jar(aar.read(entry), dest)
            if dest is not classes:
                continue
            out = os.path.join(work, name[:-4])
            res = [e for e in entries if e.startswith("res/") and not e.endswith("/")]
            for entry in res:
                aar.extract(entry, out)
            if res:
                for root, _, files in os.walk(os.path.join(out, "res")):
                    if os.path.basename(root).startswith("values"):
                        for f in files:
                            patch_values(os.path.join(root, f))
                res_dirs.append(os.path.join(out, "res"))
            if "R.txt" in entries and "AndroidManifest.xml" in entries:
                symbols = aar.read("R.txt").decode()
                package = re.search(r'package="([^"]+)"', aar.read("AndroidManifest.xml").decode()).group(1)
                if symbols.strip() and package != PACKAGE:
                    libraries.append((package, symbols))

# aapt: the app's resources first (the first -S wins), then the libraries'
command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", os.path.join(base, "src/main/AndroidManifest.xml"),
           "-S", os.path.join(base, "src/main/res")]
for d in res_dirs:
    command += ["-S", d]
if os.path.isdir(os.path.join(base, "src/main/assets")):
    command += ["-A", os.path.join(base, "src/main/assets")]
command += ["-I", FRAMEWORK, "--custom-package", PACKAGE, "-J", gen, "--output-text-symbols", build,
            "-F", os.path.join(build, "pixelworld.ap_")]
subprocess.run(command, check=True)

# library R classes: the symbols of each library's R.txt, with the app's ids
app_ids = {}
for line in open(os.path.join(build, "R.txt")):
    parts = line.split(None, 3)
    if len(parts) == 4:
        app_ids[(parts[1], parts[2])] = (parts[0], parts[3].strip())
for package, symbols in libraries:
    body = {}
    for line in symbols.splitlines():
        parts = line.split(None, 3)
        if len(parts) == 4 and (parts[1], parts[2]) in app_ids:
            kind, value = app_ids[(parts[1], parts[2])]
            body.setdefault(parts[1], []).append(f"    public static {kind} {parts[2]} = {value};")
    path = os.path.join(gen, *package.split("."), "R.java")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "w") as f:
        f.write(f"package {package};\n\npublic final class R {{\n")
        for kind in sorted(body):
            f.write(f"  public static final class {kind} {{\n" + "\n".join(body[kind]) + "\n  }\n")
        f.write("}\n")

# stand-in native libraries
native_src, native_out = os.path.join(base, "stubs", "native"), os.path.join(build, "native")
os.makedirs(native_out, exist_ok=True)
java_home = os.environ.get("JAVA_HOME") or os.path.dirname(os.path.dirname(os.path.realpath(shutil.which("javac"))))
if os.path.isdir(native_src):
    for c in sorted(os.listdir(native_src)):
        if c.endswith(".c"):
            subprocess.run(["gcc", "-shared", "-fPIC", "-O2", "-I", os.path.join(java_home, "include"),
                            "-I", os.path.join(java_home, "include", "linux"), os.path.join(native_src, c),
                            "-o", os.path.join(native_out, "lib" + c[:-2] + ".so")], check=True)

# where Robolectric finds the app
config = os.path.join(test_classes, "com", "android", "tools", "test_config.properties")
os.makedirs(os.path.dirname(config), exist_ok=True)
with open(config, "w") as f:
    f.write(f"android_merged_manifest={os.path.join(base, 'src/main/AndroidManifest.xml')}\n"
            f"android_resource_apk={os.path.join(build, 'pixelworld.ap_')}\n"
            f"android_custom_package={PACKAGE}\n")
