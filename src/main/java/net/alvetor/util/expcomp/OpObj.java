/*
 * Value-carrying token; the evaluation stack in calc holds only these.
 */
package net.alvetor.util.expcomp;

public abstract class OpObj extends ExpToken {
	public abstract double getValue();
	public abstract boolean setValue(double newVal);
}
