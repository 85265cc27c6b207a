// Stand-in for Expo Modules Core's records (see ../AppContext.kt): a Record is a value that the host
// hands to JavaScript as an object of its @Field properties.
package expo.modules.kotlin.records

interface Record

@Target(AnnotationTarget.PROPERTY, AnnotationTarget.FIELD)
annotation class Field
