// Stand-in for Expo's records: the framework can't run here. A JS object fills a Record's @Field
// fields by name.
package expo.modules.kotlin.records

interface Record

@Target(AnnotationTarget.FIELD)
annotation class Field
