/*
 * Holds one process-wide JGroups channel and the services built on it. createChannel resolves the
 * bind address and loads the stack from the configured XML. It then adds authentication,
 * encryption, supervision, central execution and central locking, and picks a port.
 * createAndRegisterMsgDispacther attaches a dispatcher wired to DefaultMembershipListener and
 * BaseRequestHandler, and connect joins the cluster; startCluster runs these three steps in that
 * order. Every send serializes a HashMap with SerializationUtil and first passes clusterPreCheck,
 * while the lookup methods translate between logical node names and member addresses by scanning
 * the current view.
 */
package com.calvodex.ads.fw.onpremise.loadbalancing.clustering;

import com.adventnet.persistence.PersistenceUtil;
import com.calvodex.ads.fw.onpremise.loadbalancing.ClusterException;
import com.calvodex.ads.fw.onpremise.loadbalancing.ClusterUtil;
import com.calvodex.ads.startup.util.StartupUtil;

import java.io.ByteArrayOutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jgroups.Address;
import org.jgroups.JChannel;
import org.jgroups.MembershipListener;
import org.jgroups.Message;
import org.jgroups.PhysicalAddress;
import org.jgroups.View;
import org.jgroups.blocks.MessageDispatcher;
import org.jgroups.blocks.RequestOptions;
import org.jgroups.blocks.ResponseMode;
import org.jgroups.blocks.executor.ExecutionRunner;
import org.jgroups.blocks.executor.ExecutionService;
import org.jgroups.blocks.locking.LockService;
import org.jgroups.conf.ClassConfigurator;
import org.jgroups.protocols.AUTH;
import org.jgroups.protocols.CENTRAL_EXECUTOR;
import org.jgroups.protocols.CENTRAL_LOCK;
import org.jgroups.protocols.MERGE3;
import org.jgroups.protocols.TCPPING;
import org.jgroups.protocols.TP;
import org.jgroups.protocols.pbcast.GMS;
import org.jgroups.protocols.pbcast.NAKACK2;
import org.jgroups.protocols.rules.SUPERVISOR;
import org.jgroups.stack.IpAddress;
import org.jgroups.util.RspList;
import org.jgroups.util.Util;

public class ClusterManager {
	private static Logger logger = Logger.getLogger("ADSLogger");

	/**
	 * Lazily created singleton returned by getInstance; all instance state below belongs to it.
	 */
	private static ClusterManager clusterManager = null;
	private JChannel jChannel = null;
	private MessageDispatcher msgDispatcher = null;
	/**
	 * Default cluster name, used only when the CLUSTER_NAME cluster parameter is absent (see
	 * getClusterName).
	 */
	private String clusterName = "ADSCluster";
	/**
	 * executionService and lockService are created at the end of createChannel and stay null
	 * before it runs.
	 */
	private ExecutionService executionService = null;
	/**
	 * Started by getExecutionService on a single pool thread so this node can run tasks sent
	 * through the execution service.
	 */
	private ExecutionRunner executionRunner = null;
	private MembershipListener membershipListener = null;
	private LockService lockService = null;

	private ClusterManager() {
	}

	public static ClusterManager getInstance() {
		if (clusterManager == null) {
			clusterManager = new ClusterManager();
		}
		return clusterManager;
	}

	/**
	 * Resolves the primary node's configured name to its member address; null when disconnected or
	 * when no member carries that name.
	 */
	public Address getPrimaryNodeAddress() {
		return getInstance().getAddress(ClusterUtil.getPrimaryNodeName());
	}
	

	/**
	 * Builds a channel ready for connect and must precede createAndRegisterMsgDispacther and
	 * connect; name becomes this node's logical name, which getAddress(String) and getName match
	 * against.
	 */
	public void createChannel(List<String> membersHostName, String bindAddress, String name) throws Exception {
		// An earlier channel is closed and its dependent objects dropped so that a new channel is
		// built from the configuration below.
		if (jChannel != null) {
			if (jChannel.isOpen()) {
				jChannel.close();
			}
			if (jChannel.isClosed()) {
				jChannel = null;
				msgDispatcher = null;
				executionRunner = null;
				executionService = null;
			}
		}
		// A wildcard, loopback or link-local bind address is replaced by a routable address of the
		// host; null means none could be chosen.
		String bindAddr = getPreferredAddr(bindAddress);
		if (bindAddr == null) {
			throw new ClusterException("ads.cluster.clustering.cannot_start_cluster");
		}
		// Set before the JChannel is constructed so that the transport picks this address up as
		// the one advertised to peers.
		System.setProperty("jgroups.external_addr", bindAddr);

		// A failure to record the bind address is only logged, and channel creation continues.
		try {
			// To store currect loadbalancing node IP
			ClusterUtil.setClusterParam("BIND_ADDR_" + ClusterUtil.getCurrNodeName(), InetAddress.getByName(bindAddr).getHostAddress());
		} catch (Exception e) {
			logger.log(Level.INFO, "", e);
		}
		
		if (jChannel == null) {
			// The stack comes from the XML file named by CLUSTER_PROPS_XML (default tcp.xml);
			// MERGE3, GMS and TCPPING are looked up in it below.
			jChannel = new JChannel(ClusterUtil.getClusterParam("CLUSTER_PROPS_XML", "tcp.xml"));
		}

		// The transport listens on the ANYLOCAL_ADDR parameter's address, separately from the
		// external address set above.
		jChannel.getProtocolStack().getTransport().setBindAddress(Inet4Address.getByName(ClusterUtil.getClusterParam("ANYLOCAL_ADDR")));
		
		AUTH auth = new AUTH();
		auth.setAuthToken(new CustomAuthToken());
		
		// JGEncrypt needs a protocol id before it can sit in the stack; it is registered once per
		// process, and later calls see a non-zero id and skip this.
		if (ClassConfigurator.getProtocolId(JGEncrypt.class) == 0) {
			ClassConfigurator.addProtocol((short) 513, JGEncrypt.class);
		}
		JGEncrypt symEncrypt = new JGEncrypt();
		symEncrypt.setLevel(java.util.logging.Level.SEVERE.getName());;
		
		CENTRAL_EXECUTOR centralExecutor = new CENTRAL_EXECUTOR();

		// MERGE3 checks for split subclusters every 5 to 8 seconds, and GMS waits 6 seconds for a
		// join response.
		MERGE3 merge3 = (MERGE3) jChannel.getProtocolStack().findProtocol(MERGE3.class);
		merge3.setMinInterval(5000);
		merge3.setMaxInterval(8000);

		GMS gms = (GMS) jChannel.getProtocolStack().findProtocol(GMS.class);
		gms.setJoinTimeout(6000);

		CENTRAL_LOCK central_lock = new CENTRAL_LOCK();
		// Lock state is copied to two backup members so held locks survive the loss of the
		// coordinator.
		central_lock.setNumberOfBackups(2);

		SUPERVISOR supervisor = new SUPERVISOR();
		
		// The first free port from 7800 upward is chosen, e.g. with 7800 and 7801 busy the node
		// binds 7802; a CLUSTER_PORT product setting replaces this result without a free-port
		// check.
		int port = 7800;

		while (!PersistenceUtil.isPortFree(port)) {
			port++;
		}

		String customPort = StartupUtil.getProductDetails("CLUSTER_PORT");
		if (customPort != null) {
			port = Integer.valueOf(customPort);
		}

		jChannel.getProtocolStack().getTransport().setBindPort(port);

		if (membersHostName != null && membersHostName.size() > 0) {
			TCPPING tcpping = (TCPPING) jChannel.getProtocolStack().findProtocol(TCPPING.class);
			List<PhysicalAddress> addresses = new ArrayList<PhysicalAddress>();
			// Peers are probed at CLUSTER_PORT when it is set, otherwise at 7800 whatever the
			// local scan chose.
			int discoveryPort = (customPort != null) ? port : 7800;
			// Each host contributes its name plus every resolved IP, so a host with two addresses
			// yields three entries; unresolvable hosts are logged and skipped.
			for (String hostName : membersHostName) {
				try {
					addresses.add(new IpAddress(hostName, discoveryPort));
					InetAddress[] addrs = InetAddress.getAllByName(hostName);
					for (int i = 0; (addrs != null && i < addrs.length); i++) {
						String ip = addrs[i].getHostAddress();
						addresses.add(new IpAddress(ip, discoveryPort));
					}
				} catch (UnknownHostException unknownHostExc) {
					logger.log(Level.INFO, "Ignoring this unknown host - " + hostName + " " + unknownHostExc.getMessage());
				} catch (Exception e) {
					logger.log(Level.INFO, "", e.getMessage());
				}
			}
			tcpping.setInitialHosts(addresses);
		}

		// Position 1 means above and 2 below the named protocol: SUPERVISOR sits over the
		// transport, AUTH under GMS so join requests are checked, JGEncrypt under NAKACK2, and the
		// executor and lock protocols go on top.
		jChannel.getProtocolStack().insertProtocol(supervisor, 1, TP.class);
		jChannel.getProtocolStack().insertProtocol(auth, 2, GMS.class);
		jChannel.getProtocolStack().insertProtocol(symEncrypt, 2, NAKACK2.class);
		jChannel.getProtocolStack().insertProtocolAtTop(centralExecutor);
		jChannel.getProtocolStack().insertProtocolAtTop(central_lock);
		jChannel.setName(name);
		// The inserted protocols are initialized here because the stack was already built from the
		// XML before they were added.
		auth.init();
		symEncrypt.init();
		centralExecutor.init();
		central_lock.init();
		supervisor.init();
		// The supervisor runs NodeStatusUpdater every 30 seconds.
		supervisor.installRule(30000, new NodeStatusUpdater());
		// Both services rely on CENTRAL_EXECUTOR and CENTRAL_LOCK already being in the stack.
		executionService = new ExecutionService(jChannel);
		lockService = new LockService(jChannel);
	}

	private String getPreferredAddr(String bindAddress) throws ClusterException {

		ArrayList<InetAddress> linkLocal = new ArrayList<InetAddress>(), siteLocal = new ArrayList<InetAddress>(),
				otherAddr = new ArrayList<InetAddress>();
		String retAddr = null;
		try {
			InetAddress addr = InetAddress.getByName(bindAddress);
			if (addr.isAnyLocalAddress() || addr.isLoopbackAddress() || addr.isLinkLocalAddress()) {
				InetAddress[] addresses = InetAddress.getAllByName(bindAddress);

				for (InetAddress address : addresses) {
					if (address.isLinkLocalAddress()) {
						linkLocal.add(address);
					} else {
						if (address.isSiteLocalAddress()) {
							siteLocal.add(address);
						} else {
							// Wildcard and loopback addresses are never chosen.
							if (!address.isAnyLocalAddress() && !address.isLoopbackAddress()) {
								otherAddr.add(address);
							}
						}
					}
				}

				if (siteLocal.size() > 0) {
					retAddr = siteLocal.get(0).getHostAddress();
				} else if (otherAddr.size() > 0) {
					retAddr = otherAddr.get(0).getHostAddress();
				} else if (linkLocal.size() > 0) {
					retAddr = linkLocal.get(0).getHostAddress();
				} else {
					// This exception, like any resolution failure, is caught below, so the caller
					// receives null.
					throw new ClusterException("ads.cluster.clustering.cannot_start_cluster");
				}
			} else {
				retAddr = bindAddress;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retAddr;
	}

	/**
	 * Joins the cluster named by getClusterName; calling it again while connected or connecting
	 * does nothing.
	 */
	public void connect() throws Exception {
		if (jChannel == null) {
			throw new IllegalStateException("Channel is not created");
		}
		if (!jChannel.isConnected() && !jChannel.isConnecting()) {
			jChannel.connect(getClusterName());
			// Messages this node multicasts are not delivered back to itself.
			jChannel.setDiscardOwnMessages(true);
		}
	}

	/**
	 * The dispatcher, and with it the membership listener, is attached before connect so that the
	 * first view reaches DefaultMembershipListener.
	 */
	public void startCluster(List<String> memberHostNames, String bindAddress, String nodeName) throws Exception {
		createChannel(memberHostNames, bindAddress, nodeName);
		createAndRegisterMsgDispacther();
		connect();
	}

	/**
	 * Each call builds a new listener and dispatcher on the current channel; incoming requests go
	 * to BaseRequestHandler.
	 */
	public MessageDispatcher createAndRegisterMsgDispacther() {
		if (jChannel == null) {
			throw new IllegalStateException("channel is not created ");
		}
		membershipListener = new DefaultMembershipListener();
		msgDispatcher = new MessageDispatcher(jChannel, null, membershipListener, new BaseRequestHandler());
		return msgDispatcher;
	}

	public MessageDispatcher getMsgDispatcher() {
		return msgDispatcher;
	}

	/**
	 * Waits up to timeout ms for replies from all listed members; a negative timeout becomes
	 * 30000, e.g. -1 waits 30 seconds, and the third option argument turns on anycasting.
	 */
	public RspList<Object> sendMessage(HashMap<String, Object> data, List<Address> destAddresses, long timeout) throws Exception {
		clusterPreCheck();
		ByteArrayOutputStream baos = SerializationUtil.serialize(data);
		org.jgroups.Message message = new org.jgroups.Message();
		message.setBuffer(baos.toByteArray());
		timeout = (timeout < 0) ? 30000 : timeout;
		RequestOptions requestOptions = new RequestOptions(ResponseMode.GET_ALL, timeout, true);
		return msgDispatcher.castMessage(destAddresses, message, requestOptions);
	}

	/**
	 * Sends to one member and returns its reply; a negative timeout likewise becomes 30000.
	 */
	public Message sendMessage(HashMap<String, Object> data, Address address, long timeout) throws Exception {
		clusterPreCheck();
		ByteArrayOutputStream baos = SerializationUtil.serialize(data);
		org.jgroups.Message message = new org.jgroups.Message(address, baos.toByteArray());
		timeout = (timeout < 0) ? 30000 : timeout;
		RequestOptions requestOptions = new RequestOptions(ResponseMode.GET_ALL, timeout, true);
		requestOptions.setAnycasting(true);
		requestOptions.setMode(ResponseMode.GET_ALL);
		return (Message) msgDispatcher.sendMessage(message, requestOptions);
	}

	/**
	 * Each name is mapped to its current member address and the call waits a fixed 30 seconds; a
	 * name with no matching member becomes a null entry.
	 */
	public RspList<Object> sendMessage(HashMap<String, Object> data, List<String> nodeNames) throws Exception {
		clusterPreCheck();
		List<Address> destAddresses = getAddresses(nodeNames);
		ByteArrayOutputStream baos = SerializationUtil.serialize(data);
		org.jgroups.Message message = new org.jgroups.Message();
		message.setBuffer(baos.toByteArray());
		long timeout = 30000;
		RequestOptions requestOptions = new RequestOptions(ResponseMode.GET_ALL, timeout, true);
		return msgDispatcher.castMessage(destAddresses, message, requestOptions);
	}

	/**
	 * Sends to a single named node with a fixed 30-second wait; an unknown name gives a null
	 * destination.
	 */
	public Message sendMessage(HashMap<String, Object> data, String nodeName) throws Exception {
		clusterPreCheck();
		Address address = getAddress(nodeName);
		ByteArrayOutputStream baos = SerializationUtil.serialize(data);
		org.jgroups.Message message = new org.jgroups.Message();
		message.setBuffer(baos.toByteArray());
		message.setDest(address);
		long timeout = 30000;
		RequestOptions requestOptions = new RequestOptions(ResponseMode.GET_ALL, timeout, true);
		return (Message) msgDispatcher.sendMessage(message, requestOptions);
	}

	/**
	 * GET_NONE makes this return without waiting for any reply.
	 */
	public void sendMessageAsync(HashMap<String, Object> data, List<Address> destAddresses) throws Exception {
		clusterPreCheck();
		ByteArrayOutputStream baos = SerializationUtil.serialize(data);
		org.jgroups.Message message = new org.jgroups.Message();
		message.setBuffer(baos.toByteArray());
		RequestOptions requestOptions = new RequestOptions();
		requestOptions.setAnycasting(true);
		requestOptions.setMode(ResponseMode.GET_NONE);
		msgDispatcher.castMessage(destAddresses, message, requestOptions);
	}

	/**
	 * Returns null when disconnected or given null; otherwise one entry per name, in the same
	 * order.
	 */
	private List<Address> getAddresses(List<String> nodeNames) {
		if (!jChannel.isConnected() || nodeNames == null) {
			return null;
		}
		List<Address> addresses = new ArrayList<Address>();
		for (int i = 0; i < nodeNames.size(); i++) {
			addresses.add(getAddress(nodeNames.get(i)));
		}
		return addresses;
	}

	/**
	 * Compares each member's logical name in the current view; logicalName must be non-null, and
	 * null is returned when disconnected or when no member matches.
	 */
	public Address getAddress(String logicalName) {
		if (jChannel == null || !jChannel.isConnected()) {
			return null;
		}
		List<Address> addresses = jChannel.getView().getMembers();
		for (Address address : addresses) {
			if (logicalName.equals(jChannel.getName(address))) {
				return address;
			}
		}
		return null;
	}

	public String getName(Address address) {
		if (jChannel == null || !jChannel.isConnected()) {
			return null;
		}
		return jChannel.getName(address);
	}

	/**
	 * Only the first call starts an ExecutionRunner, so later calls return the same service
	 * without adding runners.
	 */
	public ExecutionService getExecutionService() {
		if (executionRunner == null) {
			executionRunner = new ExecutionRunner(jChannel);
			Executors.newFixedThreadPool(1).submit(executionRunner);
		}
		return executionService;
	}

	/**
	 * Unlike the lookup methods, this method and getTransportBindPort throw instead of returning
	 * null when no usable channel exists.
	 */
	public Address getAddress() {
		if (jChannel == null || jChannel.isClosed()) {
			throw new IllegalStateException("Channel is either null or closed");
		}
		return jChannel.getAddress();
	}

	public int getTransportBindPort() {
		if (jChannel == null || jChannel.isClosed()) {
			throw new IllegalStateException("Channel is either null or closed");
		}
		return jChannel.getProtocolStack().getTransport().getBindPort();
	}

	public boolean isActive() {
		if (jChannel != null && jChannel.isConnected()) {
			return true;
		}
		return false;
	}

	/**
	 * The channel must be connected and createAndRegisterMsgDispacther must have run.
	 */
	private void clusterPreCheck() {
		if (jChannel == null || !jChannel.isConnected()) {
			throw new IllegalStateException("JChannel not created or started");
		}
		if (msgDispatcher == null) {
			throw new IllegalStateException("Message dispatcher not created");
		}
	}

	/**
	 * Closes the dispatcher before the channel; the fields keep their references, and a later
	 * createChannel drops the closed channel.
	 */
	public void stop() {
		Util.close(msgDispatcher, jChannel);
	}

	public LockService getLockService() {
		return lockService;
	}

	/**
	 * Waits for the named cluster-wide lock and does nothing when createChannel has not yet
	 * created the lock service.
	 */
	public void lock(String lockName) throws InterruptedException {
		if (lockService != null) {
			Lock lock = lockService.getLock(lockName);
			// If the lock is not acquired within 60 seconds, an exception stops the caller from
			// going on without holding the lock.
			if (!lock.tryLock(60, TimeUnit.SECONDS)) {
				throw new IllegalStateException("Could not acquire cluster lock: " + lockName);
			}
		}
	}

	/**
	 * Counterpart of lock, and likewise a no-op before createChannel.
	 */
	public void unlock(String lockName) {
		if (lockService != null) {
			Lock lock = lockService.getLock(lockName);
			lock.unlock();
		}
	}

	public String getClusterName() {
		return ClusterUtil.getClusterParam("CLUSTER_NAME", clusterName);
	}

	/**
	 * Returns, in view order, the members whose logical names appear in nodeList; the view is read
	 * through the dispatcher's channel, so the dispatcher must exist.
	 */
	public List<Address> getAddrOfNodes(List<String> nodeList) {
		List<Address> addrOfnodesWithDB = new ArrayList<Address>();
		List<Address> addresses = ClusterManager.getInstance().getMsgDispatcher().getChannel().getView().getMembers();
		for (int i = 0; i < addresses.size(); i++) {
			Address address = addresses.get(i);
			String name = ClusterManager.getInstance().getMsgDispatcher().getChannel().getName(address);
			if (nodeList.contains(name)) {
				addrOfnodesWithDB.add(address);
			}
		}
		return addrOfnodesWithDB;
	}

	/**
	 * One name per address in the same order; entries are null while the channel is disconnected.
	 */
	public List<String> getNodeNames(List<Address> addresses) {
		List<String> nodeNames = new ArrayList<String>();
		for (int i = 0; i < addresses.size(); i++) {
			nodeNames.add(getName(addresses.get(i)));
		}
		return nodeNames;
	}

	/**
	 * Null while disconnected, otherwise the latest membership view.
	 */
	public View getCurrentView() {
		if (jChannel == null || !jChannel.isConnected()) {
			return null;
		}

		return jChannel.getView();
	}
}
