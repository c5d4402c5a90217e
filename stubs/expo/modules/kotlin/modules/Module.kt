// Stand-in for Expo's modules API: the framework can't run here. call is the host's part of a JS
// call: it runs a function by name with JS values (String, Double, Boolean, Map, List).
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionBuilder

  fun call(function: String, vararg args: Any?): Any? =
    definition().functions.getValue(function)(args.toList())
}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(block)

class ModuleDefinitionBuilder {
  var name = ""
    private set
  val functions = mutableMapOf<String, (List<Any?>) -> Any?>()

  fun Name(name: String) {
    this.name = name
  }

  fun AsyncFunction(name: String, body: () -> Any?) {
    functions[name] = { body() }
  }

  inline fun <reified A> AsyncFunction(name: String, noinline body: (A) -> Any?) {
    functions[name] = { args -> body(fromJs(args[0], A::class.java) as A) }
  }

  inline fun <reified A, reified B> AsyncFunction(name: String, noinline body: (A, B) -> Any?) {
    functions[name] = { args -> body(fromJs(args[0], A::class.java) as A, fromJs(args[1], B::class.java) as B) }
  }

  inline fun <reified A, reified B, reified C> AsyncFunction(name: String, noinline body: (A, B, C) -> Any?) {
    functions[name] = { args ->
      body(fromJs(args[0], A::class.java) as A, fromJs(args[1], B::class.java) as B, fromJs(args[2], C::class.java) as C)
    }
  }
}

/** Converts a JS value to the declared type: numbers to Int, an object to a Record's @Field fields. */
fun fromJs(value: Any?, type: Class<*>): Any? = when {
  value is Number && (type == Int::class.javaObjectType || type == Int::class.javaPrimitiveType) -> value.toInt()
  value is Map<*, *> && Record::class.java.isAssignableFrom(type) ->
    type.getDeclaredConstructor().newInstance().also { record ->
      for (field in type.declaredFields) {
        if (!field.isAnnotationPresent(Field::class.java) || !value.containsKey(field.name)) continue
        field.isAccessible = true
        field.set(record, fromJs(value[field.name], field.type))
      }
    }
  else -> value
}
