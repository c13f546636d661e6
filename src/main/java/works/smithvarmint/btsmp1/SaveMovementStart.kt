package works.smithvarmint.btsmp1

/** Stores the movement start setting if the text is a valid integer. */
suspend fun MainViewModel.saveMovementStart(value: String) =
    value.toIntOrNull()?.let { settingsStore.setMovementStart(it) }
