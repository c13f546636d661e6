package works.smithvarmint.btsmp1

/** Stores the interval setting if the text is a valid integer. */
suspend fun MainViewModel.saveInterval(value: String) =
    value.toIntOrNull()?.let { settingsStore.setInterval(it) }
