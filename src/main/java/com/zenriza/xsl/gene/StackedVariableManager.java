/*
 * Keeps one shared registry of named variables, each holding a stack of values tagged with whether
 * they were pushed as a markdown link, plus a separate map of nodes stored by id. A variable is
 * registered through createStackedVariable with an untagged initial value at the bottom of its
 * stack. Callers then push and pop on the returned StackedVariable, and getCurrentValue reads
 * either the top value or the nearest tagged one. The static helpers all go through INSTANCE, so
 * values persist across callers until clear() empties both maps.
 */
package com.zenriza.xsl.gene;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.ValueRepresentation;

/**
 * This class is used to store the values of variables. They are stacked, and
 * values can also be stored by id.
 *
 */
public class StackedVariableManager {

	class ValueRepresentationWrapper {
		ValueRepresentation value;
		boolean isMdLink;
		
		public ValueRepresentationWrapper(ValueRepresentation value, boolean isMdLink) {
			super();
			this.isMdLink = isMdLink;
			this.value = value;
		}
	}
	
	public class StackedVariable {
		String name;
		Stack<ValueRepresentationWrapper> stackValues = new Stack<ValueRepresentationWrapper>();

		public void pushValue(ValueRepresentation val, boolean isMdLink) {
			this.stackValues.push(new ValueRepresentationWrapper(val, isMdLink));
		}
		
		/**
		 * Discards the top entry and returns the one now exposed; with a single entry left, the
		 * pop empties the stack and peek throws EmptyStackException.
		 */
		public ValueRepresentation popValue() {
			this.stackValues.pop();
			return this.stackValues.peek().value;
		}
		
		/**
		 * With onlyMdLink, scans from top to bottom and returns the first tagged entry, falling
		 * back to the bottom entry whatever its flag. For example, with [A untagged, B tagged, C
		 * untagged] it returns B, and with [A untagged, C untagged] it returns A.
		 */
		public ValueRepresentation peekValue(boolean onlyMdLink) {
			if(onlyMdLink) {
				// search for a valid markdown link...
				for(int i = stackValues.size() - 1 ; i >= 0 ; i--) {
					if(i == 0) {
						// top level...
						return stackValues.get(i).value;
					} else if(stackValues.get(i).isMdLink) {
						return stackValues.get(i).value;
					}
				}
				// should never happen...
				return stackValues.get(0).value;
			} else {
				return this.stackValues.peek().value;
			}
		}
		
		public String getName() {
			return name;
		}
	}
	
	private Map<String,StackedVariable> variables = new HashMap<String,StackedVariableManager.StackedVariable>();
	
	private Map<String,NodeInfo> storedValues = new HashMap<String,NodeInfo>();
	
	public static final StackedVariableManager INSTANCE = new StackedVariableManager();
	
	private StackedVariableManager() {
	}

	public void clear() {
		variables.clear();
		storedValues.clear();
	}

	
	public static void storeValue(String id, NodeInfo value) {
		INSTANCE.storedValues.put(id, value);
	}

	public static NodeInfo getStoredValue(String id) {
		return INSTANCE.storedValues.get(id);
	}
	
	/**
	 * The variable must already exist, since an unknown name makes getVariable return null and the
	 * call fails with NullPointerException.
	 */
	public static ValueRepresentation getCurrentValue(String variableName, boolean onlyMdLink) {
		return INSTANCE.getVariable(variableName).peekValue(onlyMdLink);
	}
	
	public StackedVariable getVariable(String name) {
		return this.variables.get(name);
	}

	public Collection<StackedVariable> getAllStackedVariables() {
		// Copies the values into a new list, so changes to the returned collection do not touch
		// the registry.
		return new ArrayList<StackedVariableManager.StackedVariable>(this.variables.values());
	}
	
	/**
	 * Replaces any variable already registered under the same name, discarding its stack.
	 */
	protected StackedVariable createStackedVariable(String name) {
		StackedVariable v = new StackedVariable();
		v.name = name;
		this.variables.put(name, v);
		return v;
	}
	
	public StackedVariable createStackedVariable(String name, ValueRepresentation value) {
		StackedVariable v = createStackedVariable(name);
		// The initial value is untagged, so it becomes the bottom-of-stack fallback for
		// peekValue(true).
		v.pushValue(value, false);
		return v;
	}
}
