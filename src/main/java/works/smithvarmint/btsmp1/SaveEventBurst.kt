package works.smithvarmint.btsmp1

/** Stores the event burst setting if the text is a valid integer. */
suspend fun MainViewModel.saveEventBurst(value: String) =
    value.toIntOrNull()?.let { settingsStore.setEventBurst(it) }
