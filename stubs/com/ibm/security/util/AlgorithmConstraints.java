/*
 * Stand-in for the platform's algorithm constraints, which no registry
 * serves: the JDK's AlgorithmConstraints under the platform's name.
 */
package com.ibm.security.util;

public interface AlgorithmConstraints extends java.security.AlgorithmConstraints {
}
