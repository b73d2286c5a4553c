package fi.selbenix.editions

/**
 * Marks the annotated API for internal library use only.
 */
@Target(
    AnnotationTarget.CONSTRUCTOR,
    AnnotationTarget.FUNCTION,
    AnnotationTarget.CLASS,
    AnnotationTarget.PROPERTY,
)
/**
 * Binary retention keeps the marker in compiled classes but hides it from reflection.
 */
@Retention(AnnotationRetention.BINARY)
annotation class DiscouragedApi
