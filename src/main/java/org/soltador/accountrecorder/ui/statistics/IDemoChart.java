package org.soltador.accountrecorder.ui.statistics;

import android.content.Context;
import android.content.Intent;

/**
 * A chart described by a name and a description, whose execute() builds an Intent from the given
 * Context.
 */
public interface IDemoChart {

	String NAME = "name";
	String DESC = "desc";

	/**
	 * Returns the chart name.
	 * 
	 * @return the chart name
	 */
	String getName();

	/**
	 * Returns the chart description.
	 * 
	 * @return the chart description
	 */
	String getDesc();

	/**
	 * Executes the chart demo.
	 * 
	 * @return the built intent
	 */
	Intent execute(Context context);

}
