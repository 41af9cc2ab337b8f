/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.briberia.apps.hmp.afd;

class AFDSelectionPanelSMPTEClosure {}
