package event

/**
 * Posted under "MUSIC_PLAY_PAUSE". track: 0 background (map), 1 scene, 3 video; action: 0 pause,
 * 1 play. As the posts use them, restart (video music) plays from the start and stop marks the
 * music turned off by the user.
 */
data class MusicCommand(
    val track: Int,
    val action: Int,
    val restart: Boolean = false,
    val stop: Boolean = false
)
