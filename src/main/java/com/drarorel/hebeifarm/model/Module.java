/*
 * Declares an empty model class with no fields or methods.
 */
package com.drarorel.hebeifarm.model;

public class Module {
}
