/*
 * Gives StringEnum a second name; both names mean the same interface.
 */
package app.ui

typealias HasString = StringEnum
