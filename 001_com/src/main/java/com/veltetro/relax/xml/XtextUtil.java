package com.veltetro.relax.xml;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.xtext.nodemodel.ICompositeNode;
import org.eclipse.xtext.nodemodel.ILeafNode;
import org.eclipse.xtext.nodemodel.INode;
import org.eclipse.xtext.nodemodel.util.NodeModelUtils;

/**
 * A utility class to enable us to get the text of any element.
 */
public class XtextUtil {
	
	/**
	 * Return the raw text of this node, including delimiters, whitespace and comments.
	 * @param object the node in question
	 * @return all the text that the node occupies, including comments, whitespace and delimiters.
	 */
	public static String getRawText(EObject object) {
		INode node = NodeModelUtils.getNode(object);
		Iterable<ILeafNode> contents = getAllLeafNodes(node);
		StringBuilder text = new StringBuilder();
		// Leaf texts are appended unchanged and in order; nothing is trimmed or separated.
		for (ILeafNode leafNode: contents) {
			String thisText = leafNode.getText();
	        text.append(thisText);
		}
		
		return text.toString();
	}
	
	/**
	 * Return the raw text of this node, normalized.
	 * @param object the node in question
	 * @return the normalized text that the node occupies.
	 */
	public static String getText(EObject object) {
		return Utils.normalize(getRawText(object));
	}
	
	/**
	 * Collects leaves depth-first in child order, so joining their texts rebuilds the node's
	 * source span, including hidden whitespace and comment tokens. Any node that is not a leaf is
	 * treated as composite.
	 */
	private static List<ILeafNode> getAllLeafNodes(INode node) {
		List<ILeafNode> ret  = new ArrayList<>();
		if (node instanceof ILeafNode)
			ret.add((ILeafNode) node);
		else
			for (INode it : ((ICompositeNode) node).getChildren())
				ret.addAll(getAllLeafNodes(it));
		return ret;
	}
}
