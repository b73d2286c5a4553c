/*
 * One widget article row; the factory stores empty strings wherever JSON values are missing.
 */
package fi.garvaria.garvaria

class NewsItem(var title: String?,
               var imageUrl: String?,
               var timeStamp: String?,
               var articleId: String?,
               var categoryName: String?,
               var categoryDescription: String?)
