/*
 * Implicit action for an element that sets a simple (basic) property on the object at the top of
 * the interpretation stack. isApplicable checks the property kind and, when it accepts, pushes the
 * parent's PropertySetter, the kind and the element name. body substitutes variables in the text
 * and sets or adds the value, and end pops the entry, so nested elements each use their own entry.
 */
package com.eg.ch.qos.logback.core.joran.action;

import com.eg.ch.qos.logback.core.joran.spi.ElementPath;
import com.eg.ch.qos.logback.core.joran.spi.InterpretationContext;
import com.eg.ch.qos.logback.core.joran.util.PropertySetter;
import com.eg.ch.qos.logback.core.util.AggregationType;

import java.util.Stack;

import org.xml.sax.Attributes;

public class NestedBasicPropertyIA extends ImplicitAction {

	/**
	 * Entries pushed by isApplicable and popped by end; body reads the top.
	 */
	Stack<IADataForBasicProperty> actionDataStack = new Stack<IADataForBasicProperty>();

	@Override
    public boolean isApplicable(ElementPath elementPath, Attributes attributes,
            InterpretationContext ec) {
        String nestedElementTagName = elementPath.peekLast();

        // With no object on the stack there is no parent bean to receive the property.
        if (ec.isEmpty()) {
            return false;
        }

        Object parent = ec.peekObject();
        PropertySetter parentBean = new PropertySetter(parent);
        parentBean.setContext(context);

        AggregationType aggregationType = parentBean.computeAggregationType(nestedElementTagName);

        switch (aggregationType) {
        case NOT_FOUND:
        case AS_COMPLEX_PROPERTY:
        case AS_COMPLEX_PROPERTY_COLLECTION:
            // Unknown names and complex properties are left to other actions.
            return false;
        case AS_BASIC_PROPERTY:
        case AS_BASIC_PROPERTY_COLLECTION:
          IADataForBasicProperty actionData = new IADataForBasicProperty(
                  parentBean, aggregationType, nestedElementTagName);
          actionDataStack.push(actionData);
            return true;
        default:
            addError("PropertySetter.canContainComponent returned "
                    + aggregationType);
            return false;
        }
    }

	@Override
	public void begin(InterpretationContext ec, String localName,
			Attributes attributes) {
	}

	@Override
	public void body(InterpretationContext ec, String body) {
		String finalBody = ec.subst(body);
		IADataForBasicProperty actionData = actionDataStack.peek();
		switch (actionData.aggregationType) {
		case AS_BASIC_PROPERTY:
			actionData.parentBean.setProperty(actionData.propertyName, finalBody);
			break;
		case AS_BASIC_PROPERTY_COLLECTION:
			// Collection properties get each element's text added instead of replacing one value.
			actionData.parentBean.addBasicProperty(actionData.propertyName, finalBody);
			break;
		default:
		}
	}

	@Override
	public void end(InterpretationContext ec, String tagName) {
		actionDataStack.pop();
	}
}
