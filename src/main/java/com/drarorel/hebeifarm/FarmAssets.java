/*
 * Declares the FarmAssets class, which holds no fields or methods.
 */
package com.drarorel.hebeifarm;

public class FarmAssets {
}
