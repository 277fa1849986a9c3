/*
 * Declares an empty final class with no fields, methods or constructors.
 */
package br.com.jaldazo.msitef.model;

public final class Config$$ExternalSyntheticApiModelOutline0 {
}
