package de.brivavio.trainingsschiessen;

/** JUnit category of the tests that run on the private test LAN of scripts/lan.sh (see pom.xml). */
public interface OnPrivateLan {
}
