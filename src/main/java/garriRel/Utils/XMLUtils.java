/*
 * Reads values out of DOM results: the text under a tag, named attributes of an element, and
 * per-child attribute rows, and it also copies a NodeList into a List. Empty node lists give empty
 * results.
 */
package garriRel.Utils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLUtils {
	/**
	 * Uses only the first node and its first child, so <name>Bob</name> yields "Bob". If either is
	 * missing, it returns an empty string.
	 */
	static public String getValueInTag(NodeList nodeList){
		if(nodeList.getLength() > 0){
			NodeList child = nodeList.item(0).getChildNodes();
			if(child.getLength() > 0){
				return XMLUtils.getValueInTag(child.item(0));
			}
		}
		return "";
	}
	static public String getValueInTag(Node node){
		return node.getNodeValue();
	}
	static public String[] getAttributesOutOfElement(Element ele,String... attributesList){
		String [] output = new String[attributesList.length];
		for(int i=0;i<attributesList.length;i++){
			output[i] = ele.getAttribute(attributesList[i]);
		}
		return output;
	}
	static public List<List<String>> getListOutOfNode(NodeList nodeList,String child,String... attributes){
		List<List<String>> output = new ArrayList<List<String>>();
		if(nodeList.getLength() > 0){
			// Only the first node is searched, and it is cast to Element. Matching descendants at
			// any depth each give one row of attribute values, in the order requested.
			Element e = (Element) nodeList.item(0);
			NodeList children = e.getElementsByTagName(child);
			if(children.getLength() > 0){
				for(int i=0;i<children.getLength();i++){
					Node childNode = children.item(i);
					List<String> atr = new ArrayList<String>();
					for(int j=0;j<attributes.length;j++){
						atr.add( ( (Element) childNode).getAttribute( attributes[j]));
					}
					output.add(atr);
				}
			}
		}
		return output;
	}
	static public List<Node> nodeListToListOfNodes(NodeList nodeList){
		List<Node> output = new ArrayList<Node>();
		int i,length = nodeList.getLength();
		for(i=0;i<length;i++) output.add(nodeList.item(i));
		return output;
	}
}
