package fi.selbenix.editions.reader.editions.compose

/** Whether an item has been on screen: NotShown until it is fully visible once, then Visible or Invisible. */
enum class Visibility { NotShown, Visible, Invisible }
