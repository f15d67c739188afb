/*
 * Contract for an object that can close its activity on request.
 */
package com.mirabex.tunekast3.activities;

public interface ResponsibleForClose
{
	void closeActivity();
}
