package works.smithvarmint.btsmp1

/** Stores the movement stop setting if the text is a valid integer. */
suspend fun MainViewModel.saveMovementStop(value: String) =
    value.toIntOrNull()?.let { settingsStore.setMovementStop(it) }
