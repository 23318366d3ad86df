/*
 * Declares an abstract base type with no members.
 */
package com.eldato.model;

public abstract class ModelBase {

}
