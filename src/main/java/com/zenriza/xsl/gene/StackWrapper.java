package com.zenriza.xsl.gene;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

import net.sf.saxon.Controller;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.instruct.GlobalVariable;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.Value;

/**
 * The variable stack of the process evaluation stylesheet (parameter __jStack, namespace jstack).
 * Each step opens a frame, binds its variables in it and closes it when done. A bound value is
 * pushed on the StackedVariableManager variable of that name, where the expressions evaluated
 * through mdj: find it, and assigned to the saxon:assignable global variable of that name, which
 * the generated templates read. Closing a frame gives each of its variables back its previous
 * value; a variable bound in no open frame is unassigned again, so reading it raises the error of
 * its declaration.
 */
public class StackWrapper {

	/** The labels of the open frames. */
	private Stack<String> path = new Stack<String>();

	/** The names bound in each open frame. */
	private Stack<List<String>> frames = new Stack<List<String>>();

	/**
	 * Opens a frame.
	 * @param label the name of the step the frame belongs to, shown by getPath
	 */
	public void push(String label) {
		this.path.push(label);
		this.frames.push(new ArrayList<String>());
	}

	/**
	 * Binds a variable in the innermost frame.
	 * @param isMdLink whether the value comes from a metadata link
	 */
	public void bind(XPathContext context, String name, Value value, boolean isMdLink) {
		StackedVariableManager.StackedVariable v = StackedVariableManager.INSTANCE.getVariable(name);
		if (v == null) {
			// the bottom value stands for "not bound"
			v = StackedVariableManager.INSTANCE.createStackedVariable(name, EmptySequence.getInstance());
		}
		v.pushValue(value, isMdLink);
		this.frames.peek().add(name);
		assign(context, name, value);
	}

	/**
	 * Closes the innermost frame.
	 */
	public void pop(XPathContext context) {
		List<String> names = this.frames.pop();
		this.path.pop();
		for (int i = names.size() - 1; i >= 0; i--) {
			StackedVariableManager.StackedVariable v = StackedVariableManager.INSTANCE.getVariable(names.get(i));
			ValueRepresentation previous = v.popValue();
			assign(context, names.get(i), v.stackValues.size() > 1 ? previous : null);
		}
	}

	/**
	 * @return the labels of the open frames, e.g. /Proc/Sub/Action
	 */
	public String getPath() {
		StringBuffer b = new StringBuffer();
		for (String label : this.path) {
			b.append("/").append(label); //$NON-NLS-1$
		}
		return b.toString();
	}

	/**
	 * Sets the global variable of that name when the stylesheet declares one; null gives it back
	 * to its declaration.
	 */
	private static void assign(XPathContext context, String name, ValueRepresentation value) {
		Controller controller = context.getController();
		HashMap<?, ?> globals = controller.getExecutable().getCompiledGlobalVariables();
		GlobalVariable g = globals == null ? null : (GlobalVariable) globals.get(new StructuredQName("", "", name)); //$NON-NLS-1$ //$NON-NLS-2$
		if (g != null) {
			controller.getBindery().assignGlobalVariable(g, value);
		}
	}
}
