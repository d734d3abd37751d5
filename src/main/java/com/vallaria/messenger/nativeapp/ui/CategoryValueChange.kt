package com.vallaria.messenger.nativeapp.ui

/** Category text change — value comes from the fixed list, so this is a no-op. */
internal object CategoryValueChange : (String) -> Unit {
    /**
     * The field is read-only, so only menu picks change the category.
     */
    override fun invoke(it: String) {}
}
