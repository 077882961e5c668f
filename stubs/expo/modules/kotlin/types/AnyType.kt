// Stand-in for Expo's AnyType: converts a JavaScript value (String, Double, Boolean, Map, List,
// null) into a parameter's Kotlin type: numbers to Int/Long/Double/Float, Maps to Records by their
// @Field properties, Lists element by element.
package expo.modules.kotlin.types

import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType
import kotlin.reflect.KType
import kotlin.reflect.javaType

/**
 * Handles only numbers, Records, Lists and values already of the target class, while Expo's
 * converters also cover enums, arrays and more types.
 */
class AnyType(private val kType: KType) {
  val isPromise: Boolean get() = kType.classifier == Promise::class

  @OptIn(ExperimentalStdlibApi::class)
  fun convert(value: Any?): Any? {
    if (value == null) {
      if (kType.isMarkedNullable) return null
      throw CodedException("Cannot convert null to the non-nullable type $kType")
    }
    return convertTo(kType.javaType, value)
  }

  companion object {
    fun convertArgs(function: String, types: Array<AnyType>, args: Array<out Any?>): Array<Any?> {
      if (args.size > types.size) {
        throw CodedException("$function takes ${types.size} arguments, received ${args.size}")
      }
      return Array(types.size) { i ->
        try {
          types[i].convert(args.getOrNull(i))
        } catch (e: Exception) {
          throw CodedException("Argument ${i + 1} of $function: ${e.message}", e)
        }
      }
    }

    private fun convertTo(type: Type, value: Any): Any = when (type) {
      is WildcardType -> convertTo(type.upperBounds[0], value)
      is ParameterizedType -> {
        val raw = type.rawType as Class<*>
        if (List::class.java.isAssignableFrom(raw)) {
          (value as? List<*> ?: throw CodedException("Expected a list, received $value"))
            .map { item -> item?.let { convertTo(type.actualTypeArguments[0], it) } }
        } else {
          convertTo(raw, value)
        }
      }
      is Class<*> -> convertToClass(type, value)
      else -> value
    }

    private fun convertToClass(cls: Class<*>, value: Any): Any {
      val boxed = cls.kotlin.javaObjectType
      return when {
        value is Number && boxed == Int::class.javaObjectType -> value.toInt()
        value is Number && boxed == Long::class.javaObjectType -> value.toLong()
        value is Number && boxed == Double::class.javaObjectType -> value.toDouble()
        value is Number && boxed == Float::class.javaObjectType -> value.toFloat()
        Record::class.java.isAssignableFrom(cls) && value is Map<*, *> -> toRecord(cls, value)
        boxed.isInstance(value) -> value
        else -> throw CodedException("Cannot convert '$value' to ${cls.simpleName}")
      }
    }

    private fun toRecord(cls: Class<*>, map: Map<*, *>): Any {
      val record = cls.getDeclaredConstructor().newInstance()
      for (field in cls.declaredFields) {
        if (!field.isAnnotationPresent(Field::class.java) || !map.containsKey(field.name)) continue
        field.isAccessible = true
        field.set(record, map[field.name]?.let { convertTo(field.genericType, it) })
      }
      return record
    }
  }
}
