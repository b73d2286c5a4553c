/*
 * Pairs a list of parameter strings with a single TemplateBody.
 */
package fi.selbenix.common.appconfig.n3k

data class Template(
    val parameters: List<String>,
    val body: TemplateBody
)
