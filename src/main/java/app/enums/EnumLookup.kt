/*
 * Another name for EnumParser; both refer to the same class, so either can be used.
 */
package app.enums

typealias EnumLookup<T> = EnumParser<T>
