/*
 * A category's id and display name, both null until set.
 */
package app.model

/** One VOD category as the category list shows it. */
class Category {
    var categoryId: String? = null
    var categoryName: String? = null
}
