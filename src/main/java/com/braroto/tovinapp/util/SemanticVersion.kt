/*
 * Class built from a version string, which its constructor does not keep as a property.
 */
package com.braroto.tovinapp.util

class SemanticVersion(version: String)
