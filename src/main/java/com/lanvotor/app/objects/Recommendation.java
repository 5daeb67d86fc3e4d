/*
 * Declares an empty class that holds no data.
 */
package com.lanvotor.app.objects;

public class Recommendation {
}
