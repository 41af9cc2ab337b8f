/*
 * Contract for objects that report whether their codeblock check passed.
 */
package com.briberia.apps.hmp.work.validation;

public interface CodeblockValidator {

	public abstract boolean isCodeblockValid();

}
