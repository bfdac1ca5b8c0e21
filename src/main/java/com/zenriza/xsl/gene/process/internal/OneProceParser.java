package com.zenriza.xsl.gene.process.internal;

import com.zenriza.xsl.gene.process.Graph.AltId;
import com.zenriza.xsl.gene.process.Graph.CodeEvent;
import com.zenriza.xsl.gene.process.Graph.GenerationMode;
import com.zenriza.xsl.gene.process.Graph.MdLink;
import com.zenriza.xsl.gene.process.Graph.ModelInfo;
import com.zenriza.xsl.gene.process.Graph.Parameter;
import com.zenriza.xsl.gene.process.Graph.Type;
import com.zenriza.xsl.gene.process.Graph.XslVariable;

import java.util.LinkedList;
import java.util.Stack;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Characters;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

/**
 * Reads a .proc file and yields, in document order, the events EventHandler builds the graph
 * from: an {@link Event} when a process (proc:process, subProcess), an action (actionCode) or a
 * link (link, bindLink) starts and an {@link EndEvent} when it ends; between them
 * {@link Parameter}, {@link XslVariable}, {@link MdLink}, {@link AltId} and, just before the end
 * of an action, its {@link CodeEvent}. Attributes are named after the Event and ModelInfo fields
 * they fill; generationCondition and executionCondition are the first child elements of their
 * step or link. Other elements are skipped with their content.
 */
public class OneProceParser {

	static final String PROC_NS = "http://www.example.org/proc"; //$NON-NLS-1$

	/** A process, action or link starts. */
	public static class Event {
		public Type type;
		public String objectId;
		public String objectName;
		public String geneCondition;
		public String repetitionQuery;
		public String repetitionQueryVar;
		public String repetitionType;
		public String moduleName;
		public String linkTrgId;
		public boolean isBeginAction;
		public boolean isBind;
		public boolean enabled = true;
		public ModelInfo modelInfo = new ModelInfo();
		public Integer generationOrder;
		public GenerationMode linkType;
	}

	/** A process, action or link ends. */
	public static class EndEvent {
		public Type type;

		public EndEvent(Type type) {
			this.type = type;
		}
	}

	private XMLEventReader reader;
	private LinkedList<Object> pending = new LinkedList<Object>();
	/** The type of each open process, action or link element, null for the others. */
	private Stack<Type> open = new Stack<Type>();
	/** The ids of the open processes and actions. */
	private Stack<String> steps = new Stack<String>();
	/** The code of the open actions, yielded just before their end. */
	private Stack<String> codes = new Stack<String>();
	private boolean rootRead = false;

	public OneProceParser(XMLEventReader reader) {
		this.reader = reader;
	}

	public boolean hasNext() {
		return !this.pending.isEmpty() || this.reader.hasNext();
	}

	/**
	 * @return the next event, or null once the document is read
	 * @throws XMLStreamException when the file is not a process or a required attribute is missing
	 */
	public Object next() throws XMLStreamException {
		while (this.pending.isEmpty() && this.reader.hasNext()) {
			this.read(this.reader.nextEvent());
		}
		return this.pending.isEmpty() ? null : this.pending.removeFirst();
	}

	private void read(XMLEvent e) throws XMLStreamException {
		if (e.isStartElement()) {
			StartElement s = e.asStartElement();
			String n = s.getName().getLocalPart();
			if (!this.rootRead) {
				this.rootRead = true;
				if (!n.equals("process") || !PROC_NS.equals(s.getName().getNamespaceURI())) { //$NON-NLS-1$
					throw new XMLStreamException(String.format(Messages.OneProceParser_0, s.getName()), e.getLocation());
				}
			}
			if (n.equals("process") || n.equals("subProcess")) { //$NON-NLS-1$ //$NON-NLS-2$
				this.startNode(s, Type.PROCESS);
			} else if (n.equals("actionCode")) { //$NON-NLS-1$
				this.startNode(s, Type.ACTION);
				this.codes.push(null);
			} else if (n.equals("link") || n.equals("bindLink")) { //$NON-NLS-1$ //$NON-NLS-2$
				this.startNode(s, Type.LINK);
			} else if (n.equals("code") && !this.open.isEmpty() && this.open.peek() == Type.ACTION) { //$NON-NLS-1$
				this.codes.pop();
				this.codes.push(this.reader.getElementText());
			} else if (n.equals("parameter")) { //$NON-NLS-1$
				this.pending.add(new Parameter(this.steps.peek(), this.required(s, "name"), this.attr(s, "value", ""), this.attr(s, "type", "String"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
						this.attr(s, "input", null), this.attr(s, "output", null), this.attr(s, "fault", null))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				this.skip();
			} else if (n.equals("xslVariable")) { //$NON-NLS-1$
				String name = this.required(s, "name"); //$NON-NLS-1$
				String id = this.attr(s, "id", this.steps.peek() + "_" + name); //$NON-NLS-1$ //$NON-NLS-2$
				String varType = this.attr(s, "varType", "xpath"); //$NON-NLS-1$ //$NON-NLS-2$
				boolean visibleInParent = Boolean.parseBoolean(this.attr(s, "visibleInParent", "false")); //$NON-NLS-1$ //$NON-NLS-2$
				this.pending.add(new XslVariable(id, name, varType, this.reader.getElementText(), visibleInParent));
			} else if (n.equals("metaDataLink")) { //$NON-NLS-1$
				this.pending.add(new MdLink(this.required(s, "name"), this.required(s, "target"), //$NON-NLS-1$ //$NON-NLS-2$
						Boolean.parseBoolean(this.attr(s, "visibleInParent", "false")))); //$NON-NLS-1$ //$NON-NLS-2$
				this.skip();
			} else if (n.equals("altId")) { //$NON-NLS-1$
				this.pending.add(new AltId(this.required(s, "value"), this.required(s, "origin"))); //$NON-NLS-1$ //$NON-NLS-2$
				this.skip();
			} else {
				this.skip();
			}
		} else if (e.isEndElement() && !this.open.isEmpty()) {
			Type t = this.open.pop();
			if (t == Type.ACTION) {
				String code = this.codes.pop();
				if (code != null) {
					this.pending.add(new CodeEvent(code));
				}
			}
			if (t != Type.LINK) {
				this.steps.pop();
			}
			this.pending.add(new EndEvent(t));
		}
	}

	/**
	 * Yields the Event of a process, action or link, reading the generationCondition and
	 * executionCondition elements that open its content.
	 */
	private void startNode(StartElement s, Type type) throws XMLStreamException {
		Event ev = new Event();
		ev.type = type;
		ev.objectId = this.required(s, "id"); //$NON-NLS-1$
		ev.objectName = this.attr(s, "name", null); //$NON-NLS-1$
		ev.repetitionQuery = this.attr(s, "repetitionQuery", null); //$NON-NLS-1$
		ev.repetitionQueryVar = this.attr(s, "repetitionQueryVar", null); //$NON-NLS-1$
		ev.repetitionType = this.attr(s, "repetitionType", null); //$NON-NLS-1$
		ev.moduleName = this.attr(s, "moduleName", null); //$NON-NLS-1$
		ev.isBeginAction = Boolean.parseBoolean(this.attr(s, "isBeginAction", "false")); //$NON-NLS-1$ //$NON-NLS-2$
		ev.enabled = Boolean.parseBoolean(this.attr(s, "enabled", "true")); //$NON-NLS-1$ //$NON-NLS-2$
		String order = this.attr(s, "generationOrder", null); //$NON-NLS-1$
		ev.generationOrder = order == null ? null : Integer.valueOf(order.trim());
		if (type == Type.LINK) {
			ev.isBind = s.getName().getLocalPart().equals("bindLink"); //$NON-NLS-1$
			ev.linkTrgId = this.attr(s, "targetId", null); //$NON-NLS-1$
			if (ev.linkTrgId == null) {
				throw new XMLStreamException(String.format(Messages.OneProceParser_2, ev.objectId), s.getLocation());
			}
			String mode = this.attr(s, "linkType", ev.isBind ? null : "OK"); //$NON-NLS-1$ //$NON-NLS-2$
			ev.linkType = mode == null ? null : GenerationMode.valueOf(mode);
		}
		ModelInfo m = ev.modelInfo;
		m.srcId = ev.objectId;
		m.executionTrigger = this.attr(s, "executionTrigger", null); //$NON-NLS-1$
		m.executionType = this.attr(s, "executionType", null); //$NON-NLS-1$
		m.dynamicName = this.attr(s, "dynamicName", null); //$NON-NLS-1$
		m.semaphoreName = this.attr(s, "semaphoreName", null); //$NON-NLS-1$
		m.encrypted = this.attr(s, "encrypted", null); //$NON-NLS-1$
		m.metaInf = this.attr(s, "metaInf", null); //$NON-NLS-1$
		m.nbCycles = this.attr(s, "nbCycles", null); //$NON-NLS-1$
		m.restartPoint = this.attr(s, "restartPoint", null); //$NON-NLS-1$
		m.stopBindOnError = this.attr(s, "stopBindOnError", null); //$NON-NLS-1$
		m.toleratedErrors = this.attr(s, "toleratedErrors", null); //$NON-NLS-1$
		m.technologie = this.attr(s, "technologie", null); //$NON-NLS-1$
		m.repetitionPublishParameters = this.attr(s, "repetitionPublishParameters", null); //$NON-NLS-1$
		// the conditions open the content, so they are known when the node is built
		while (true) {
			XMLEvent p = this.reader.peek();
			if (p == null) {
				break;
			} else if (p.isCharacters() && ((Characters) p).isWhiteSpace() || p.getEventType() == XMLEvent.COMMENT) {
				this.reader.nextEvent();
			} else if (p.isStartElement() && p.asStartElement().getName().getLocalPart().equals("generationCondition")) { //$NON-NLS-1$
				this.reader.nextEvent();
				ev.geneCondition = this.reader.getElementText();
			} else if (p.isStartElement() && p.asStartElement().getName().getLocalPart().equals("executionCondition")) { //$NON-NLS-1$
				this.reader.nextEvent();
				m.executionCondition = this.reader.getElementText();
			} else {
				break;
			}
		}
		this.open.push(type);
		if (type != Type.LINK) {
			this.steps.push(ev.objectId);
		}
		this.pending.add(ev);
	}

	/** Skips the rest of the element just started. */
	private void skip() throws XMLStreamException {
		int depth = 1;
		while (depth > 0) {
			XMLEvent e = this.reader.nextEvent();
			if (e.isStartElement()) {
				depth++;
			} else if (e.isEndElement()) {
				depth--;
			}
		}
	}

	private String attr(StartElement s, String name, String defaultValue) {
		javax.xml.stream.events.Attribute a = s.getAttributeByName(new QName(name));
		return a == null ? defaultValue : a.getValue();
	}

	private String required(StartElement s, String name) throws XMLStreamException {
		String v = this.attr(s, name, null);
		if (v == null) {
			throw new XMLStreamException(String.format(Messages.OneProceParser_1, s.getName().getLocalPart(), name), s.getLocation());
		}
		return v;
	}
}
