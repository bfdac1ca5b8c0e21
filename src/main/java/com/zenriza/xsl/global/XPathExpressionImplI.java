/*
 * Evaluates a compiled Saxon XPath expression against a Java or Saxon context item and returns the
 * result in the form asked for by a JAXP return-type constant. evaluate first turns the context
 * item into a NodeInfo. It then builds a context on the held Controller, attaches the message
 * emitter and the executable's rule manager to that controller, opens a stack frame and dispatches
 * on the return type. The doJavaConvertion flag set at construction decides whether results become
 * Java values (Boolean, String, Double, node list) or stay as Saxon items and sequences, and Saxon
 * XPathException failures surface as XPathExpressionException.
 */
package com.zenriza.xsl.global;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import net.sf.saxon.Controller;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.Atomizer;
import net.sf.saxon.expr.EarlyEvaluationContext;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.JPConverter;
import net.sf.saxon.expr.PJConverter;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.functions.NumberFn;
import net.sf.saxon.instruct.Executable;
import net.sf.saxon.instruct.SlotManager;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SingletonIterator;
import net.sf.saxon.om.UnfailingIterator;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.om.VirtualNode;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.xpath.XPathExpressionImpl;

public class XPathExpressionImplI extends XPathExpressionImpl {
	private Executable executable;
	private Expression expression;
	/**
	 * Message emitter installed on the controller at each evaluate call; while it is null the
	 * controller keeps whatever emitter it already has.
	 */
	private Receiver receiver;
	/**
	 * Either created for this expression by the Executable constructor or passed in by the caller;
	 * evaluate sets the emitter and rule manager on it, so those settings remain on a controller
	 * passed in by the caller.
	 */
	private Controller controller;
	/**
	 * When false, evaluate returns Saxon items or sequences instead of converting them to Java
	 * values.
	 */
	private boolean doJavaConvertion = true;

	public Object evaluate(Object contextItem, QName returnType) throws XPathExpressionException
	{
		NodeInfo contextNode = null;

		if (contextItem != null) {
			if (contextItem instanceof NodeInfo) {
				// A node built under a configuration that is not compatible with this expression's
				// is rejected rather than evaluated.
				if (!((NodeInfo)contextItem).getConfiguration().isCompatible(getConfiguration())) {
					throw new XPathExpressionException(Messages.XPathExpressionImplI_0);
				}
				contextNode = ((NodeInfo)contextItem);
			} else {
				// Other Java objects go through Saxon's Java-to-XPath converter, and only a node
				// result is accepted as context, so for example a String context item becomes a
				// string value and fails with the second message.
				JPConverter converter =  JPConverter.allocate(contextItem.getClass(), getConfiguration());
				ValueRepresentation val;
				try {
					val = converter.convert(contextItem, new EarlyEvaluationContext(getConfiguration(), null));
				} catch (XPathException e) {
					throw new XPathExpressionException(String.format(Messages.XPathExpressionImplI_1,contextItem.getClass().getName(), e.getMessage()));
				}
				if (! (val instanceof NodeInfo)) {
					throw new XPathExpressionException(String.format(Messages.XPathExpressionImplI_2,contextItem.getClass().getName()));
				} else {
					contextNode = (NodeInfo)val;
				}
			}
		}

		// A null contextNode gives a context with no context item, so an expression that uses the
		// context item raises a dynamic error.
		XPathContextMajor context = new IndyXPathContextMajor(contextNode, controller);//with context

		if (receiver != null) {
			context.getController().setMessageEmitter(receiver);
		}

		context.getController().setRuleManager(executable.getRuleManager());
	
		// The compiled expression's local variable slots need a frame sized by the stack frame map
		// before iterate or effectiveBooleanValue runs.
		context.openStackFrame(getStackFrameMap());       

		try {
			if (returnType.equals(XPathConstants.BOOLEAN)) {
				if (doJavaConvertion) {
					return Boolean.valueOf(expression.effectiveBooleanValue(context));
				} else {
					// Without conversion this returns the first item of the result, or null when
					// the sequence is empty, not the effective boolean value.
					return expression.iterate(context).next();
				}
			} else if (returnType.equals(XPathConstants.STRING)) {
				SequenceIterator iter = expression.iterate(context);
				Item first = iter.next();               // may be null
				if (first==null) {
					// An empty result maps to the empty string in both conversion modes.
					return "";
				}
				if (doJavaConvertion) {
					return first.getStringValue();
				} else {
					return first;
				}
			} else if (returnType.equals(XPathConstants.NUMBER)) {
				// Atomizing turns a node such as <a>12</a> into its value, so NumberFn.convert can
				// parse "12" to 12.0; an empty sequence gives NaN.
				Atomizer atomizer = new Atomizer(expression, getConfiguration());
				SequenceIterator iter = atomizer.iterate(context);
				Item first = iter.next();
				if (doJavaConvertion) {
					if (first==null) {
						return new Double(Double.NaN);
					}
					if (first instanceof NumericValue) {
						return new Double(((NumericValue)first).getDoubleValue());
					}
					DoubleValue v = NumberFn.convert((AtomicValue)first);
					return new Double(v.getDoubleValue());
				} else {
					// Unconverted, this is the first atomic value, or null when there is none.
					return first;
				}
			} else if (returnType.equals(XPathConstants.NODE)) {
				SequenceIterator iter = expression.iterate(context);
				Item first = iter.next();     // may be null
				// Wrapped nodes are unwrapped so the caller gets the underlying external node; an
				// atomic first item such as a number raises the third message.
				if (first instanceof VirtualNode) {
					return ((VirtualNode)first).getUnderlyingNode();
				} else if (first==null || first instanceof NodeInfo) {
					return first;
				} else {
					throw new XPathExpressionException(Messages.XPathExpressionImplI_3);
				}
			} else if (returnType.equals(XPathConstants.NODESET)) {

				// The whole result is materialized into a SequenceExtent so it can be returned as
				// it is or passed, with the original contextItem, to the node-list converter.
				SequenceIterator iter = rawIterator2(context);
				SequenceExtent extent =  new SequenceExtent(iter);
				if (!doJavaConvertion) {
					return extent;
				}
				PJConverter converter = PJConverter.allocateNodeListCreator(getConfiguration(), contextItem);
				return converter.convert(extent, Object.class, context);

			} else {
				// Unrecognized return types throw IllegalArgumentException, which the catch below
				// does not handle, so it is not wrapped.
				throw new IllegalArgumentException(Messages.XPathExpressionImplI_4);
			}
		} catch (XPathException e) {
			throw new XPathExpressionException(e);
		}
	}

	public void setMessageEmitter(Receiver messageEmitter) {
		receiver = messageEmitter;
	}

	/**
	 * Opens a frame on the given context again before iterating; the NODESET branch is its only
	 * caller.
	 */
	private SequenceIterator rawIterator2(XPathContextMajor context)
	throws XPathException
	{
		context.openStackFrame(getStackFrameMap());
		return expression.iterate(context);
	}

	@Override
	protected void setStackFrameMap(SlotManager map) {
		super.setStackFrameMap(map);
	}

	/**
	 * With this constructor the expression gets its own controller on the executable.
	 */
	protected XPathExpressionImplI(Expression exp, Executable exec, boolean doJavaconvertion) {
		super(exp,exec);
		expression = exp;
		executable = exec;
		controller = new Controller(getConfiguration(), exec);
		doJavaConvertion = doJavaconvertion;
	}

	/**
	 * Uses the caller's controller and takes the executable from it instead of creating a new
	 * controller.
	 */
	protected XPathExpressionImplI(Expression exp, Controller controller, boolean doJavaconvertion) {
		super(exp,controller.getExecutable());
		expression = exp;
		executable = controller.getExecutable();
		this.controller = controller;
		doJavaConvertion = doJavaconvertion;
	}
	/**
	 * Context whose focus is set to the given item; the singleton iterator is advanced once so
	 * that item is its current item, since an iterator that has not been advanced has no current
	 * item.
	 */
	private class IndyXPathContextMajor extends XPathContextMajor {
		public IndyXPathContextMajor(Item item, Controller controller) {
			super(controller);
			if (item != null) {
				UnfailingIterator iter = SingletonIterator.makeIterator(item);
				iter.next();
				setCurrentIterator(iter);
			}
		}

	}
}
