/*
 * Keeps at most a fixed number of entries and evicts the least recently used one. A HashMap finds
 * each key's node directly. A doubly linked list orders the nodes from most recently used at the
 * head to least recently used at the tail. put and get move the touched node to the head, and a
 * put of a new key into a full cache first drops the tail.
 */
package com.adventnet.sym.adsm.common.server.cache;

import java.util.HashMap;

public class LRUCache<K,V> implements Cache<K,V> {
	private final int capacity;
	private final DoublyLinkedList<K,V> nodeList;
	private final HashMap<K,Node<K,V>> keyVsNodeMap;

	public LRUCache(int capacity) {
		this.capacity = capacity;
		this.keyVsNodeMap = new HashMap<>();
		this.nodeList = new DoublyLinkedList<K,V>();
	}

	public void put(K key, V value) throws Exception {
		if (keyVsNodeMap.containsKey(key)) {
			Node<K,V> node = keyVsNodeMap.get(key);
			node.value = value;
			nodeList.moveToHead(node);
		} else {
			Node<K,V> newNode = new Node<>(key, value);
			// With capacity 2, putting a, b, then c evicts a. With a capacity of zero or less the
			// check always fires, so the cache holds only the newest entry.
			if (keyVsNodeMap.size() >= capacity) {
				Node<K,V> tail = nodeList.removeTail();
				if (tail != null) {
					K removedKey = tail.key;
					keyVsNodeMap.remove(removedKey);
				}
			}
			nodeList.addToHead(newNode);
			keyVsNodeMap.put(key, newNode);
		}
	}

	public V get(K key) {
		if (!keyVsNodeMap.containsKey(key)) {
			return null;
		}
		Node<K,V> node = keyVsNodeMap.get(key);
		nodeList.moveToHead(node);
		return node.value;
	}

	/**
	 * Unlike get, leaves the recency order unchanged.
	 */
	public V peek(K key) throws Exception {
		Node<K,V> node = keyVsNodeMap.get(key);
		return node != null ? node.value : null;
	}

	public boolean containsKey(K key) {
		return keyVsNodeMap.containsKey(key);
	}

	public V remove(K key) {
		if (!keyVsNodeMap.containsKey(key)) {
			return null;
		}
		Node<K,V> node = keyVsNodeMap.get(key);
		nodeList.removeNode(node);
		keyVsNodeMap.remove(key);
		return node.value;
	}

	public int size() {
		return this.keyVsNodeMap.size();
	}

	public int getCapacity() {
		return capacity;
	}

	public void clear() {
		keyVsNodeMap.clear();
		nodeList.clear();
	}

	/**
	 * Lists entries from most to least recently used, one "(key, value)" per line.
	 */
	public String toString() {
		Node<K,V> current = nodeList.head;
		StringBuilder stringBuilder = new StringBuilder();
		while(current != null) {
			String cacheString = "(" + current.key + ", " + current.value + ")";
			stringBuilder.append(cacheString + "\n");
			current = current.next;
		}
		return stringBuilder.toString();
	}

	class Node<K,V> {
		K key;
		V value;
		Node<K,V> prev;
		Node<K,V> next;

		public Node(K key, V value) {
			this.key = key;
			this.value = value;
		}
	}

	class DoublyLinkedList<K,V> {
		private Node<K,V> head;
		private Node<K,V> tail;

		public DoublyLinkedList() {}

		/**
		 * Expects the node's links to be clear, which holds for new nodes and for nodes just
		 * unlinked by removeNode.
		 */
		public void addToHead(Node<K,V> node) {
			if (head == null) {
				head = node;
				tail = node;
				return;
			}

			node.next = head;
			head.prev = node;
			head = node;
		}

		public Node<K,V> removeTail() {
			if (tail == null) {
				return null;
			}
			Node<K,V> removedTail = tail;
			if (head == tail) {
				head = null;
				tail = null;
			} else {
				tail = tail.prev;
				tail.next = null;
			}
			// Only prev needs clearing here, since the tail's next is already null.
			removedTail.prev = null;
			return removedTail;
		}

		public void removeNode(Node<K,V> node) {
			if (node == head) {
				head = node.next;

				if (head != null) {
					head.prev = null;
				}
			} else if (node == tail) {
				tail = node.prev;

				if (tail != null) {
					tail.next = null;
				}
			} else {
				// Here the node is neither head nor tail, so both neighbours exist.
				node.prev.next = node.next;
				node.next.prev = node.prev;
			}

			node.next = null;
			node.prev = null;
		}

		public void moveToHead(Node<K,V> node) {
			if (node == head) {
				return;
			}
			removeNode(node);
			addToHead(node);
		}

		public void clear() {
			head = null;
			tail = null;
		}
	}
}
