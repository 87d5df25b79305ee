/*
 * Wraps a DOM NodeList so it can be walked with a for-each loop. Each call to iterator creates a
 * fresh NodeIterator with its own position, and length is captured once at construction.
 */
package garriRel.Utils;

import java.util.Iterator;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class IterableNodeList implements Iterable<Node>{
	private NodeList nodeList = null;
	public int length = 0;
	private final int index = -1;
	public IterableNodeList(NodeList nodeList){
		this.nodeList = nodeList;
		this.length = this.nodeList.getLength(); 
	}
	
	public NodeList getNodeList(){
		return this.nodeList;
	}
	
	@Override
	public Iterator<Node> iterator() {
		return new NodeIterator(this.nodeList);
	}
	public class NodeIterator implements Iterator<Node>{
		private int index = -1;
		private NodeList nodeList = null;
		
		public NodeIterator(NodeList nodeList){
			this.nodeList = nodeList; 
		}
		@Override
		public boolean hasNext() {
			// Reads getLength on every call, so this follows the current list size rather than the
			// cached length field.
			return index+1<nodeList.getLength();
		}
		@Override
		public Node next() {
			index++;
			return nodeList.item(index);
		}
		@Override
		public void remove() {
			
		}
	}

}
