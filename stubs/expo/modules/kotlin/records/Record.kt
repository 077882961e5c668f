// Stand-in for Expo's records: a class whose @Field properties are filled from a JavaScript object.
package expo.modules.kotlin.records

interface Record

/**
 * This Field takes no key, so the JavaScript key is always the field's own name, unlike Expo's
 * Field, which can name another key.
 */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Field
