package king

/** One VIP plan of the app config: its id (for the order), title and price; [selected] is the screen's choice. */
data class VipPlan(
    val id: String? = null,
    val title: String? = null,
    val price: String? = null,
) {
    @Transient
    var selected = false
}
