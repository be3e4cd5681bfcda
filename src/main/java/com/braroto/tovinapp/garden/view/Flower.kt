/*
 * Declares Flower as an empty class with no properties or methods.
 */
package com.braroto.tovinapp.garden.view

class Flower
