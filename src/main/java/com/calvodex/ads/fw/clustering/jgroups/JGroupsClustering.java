/*
 * Runs this node's JGroups cluster membership: it builds and tunes a channel from the configured
 * protocol stack, attaches a message dispatcher and joins the named cluster. Over that one channel
 * it then offers blocking and fire-and-forget messaging, logical-name lookups, a cluster-wide lock
 * service and an execution service. startCluster sets the order: createChannel,
 * createAndRegisterMsgDispatcher, connect, then the startup queue flush. Every send first passes
 * clusterPreCheck, so a send made before connecting throws unless it goes through
 * addMessageToStartUpQueue. Payloads are maps serialized into the message buffer, and replies
 * carry their result under "RESPONSE_DATA".
 */
package com.calvodex.ads.fw.clustering.jgroups;

import com.adventnet.persistence.PersistenceUtil;
import com.calvodex.ads.fw.clustering.ClusterException;
import com.calvodex.ads.fw.clustering.ClusterHandler;
import com.calvodex.ads.fw.clustering.ClusterUtil;
import com.calvodex.ads.fw.clustering.impl.ClusteringInterface;
import com.calvodex.ads.fw.onpremise.loadbalancing.clustering.BaseRequestHandler;
import com.calvodex.ads.fw.onpremise.loadbalancing.clustering.CustomAuthToken;
import com.calvodex.ads.fw.onpremise.loadbalancing.clustering.JGEncrypt;
import com.calvodex.ads.fw.clustering.impl.SerializationUtil;
import com.calvodex.ads.fw.onpremise.util.ThreadUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.startup.util.StartupUtil;

import java.io.ByteArrayOutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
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
import org.jgroups.util.Rsp;
import org.jgroups.util.RspList;
import org.jgroups.util.Util;

public class JGroupsClustering implements ClusteringInterface {
    private static Logger logger = Logger.getLogger("ADSLogger");

    /**
     * Created lazily by getInstance. All the shared state below lives on this one instance, except
     * the startup queue and its flag, which are static.
     */
    private static JGroupsClustering jGroupsClustering = null;

    /**
     * stop closes this channel but keeps the reference, and a closed channel is what makes
     * createChannel build a new one.
     */
    private JChannel jChannel = null;

    private MessageDispatcher msgDispatcher = null;

    /**
     * Used only when the cluster parameter CLUSTER_NAME is unset. Nodes join the same group only
     * when they resolve the same name.
     */
    private static final String DEFAULT_CLUSTER_NAME = "ADSCluster_"+CommonUtil.getProductTagName();

    private ExecutionService executionService = null;
    /**
     * Started lazily by getExecutionService and dropped by createChannel once the old channel is
     * closed, so a rebuilt channel gets a new runner on next access.
     */
    private ExecutionRunner executionRunner = null;

    private MembershipListener membershipListener = null;
    /**
     * Built by createChannel over the channel and backed by the CENTRAL_LOCK protocol inserted
     * there. It is null until then, which makes lock and unlock no-ops.
     */
    private LockService lockService = null;

    /**
     * Set to true by the flush task in processStartUpMessageQueue and read by
     * addMessageToStartUpQueue on caller threads. It is volatile so those threads see the switch
     * and stop queueing.
     */
    private static volatile boolean queueProcessed = false;
    /**
     * Holds pairs of target node names (null meaning all members) and payload map. Pairs are kept
     * in insertion order and sent in that order by the flush.
     */
    private static final ArrayList<Map.Entry<List<String>, HashMap<String, Object>>> STARTUP_MESSAGE_QUEUE = new ArrayList<>();

    private JGroupsClustering() {
    }

    /**
     * Returns the one shared instance, creating it on the first call.
     */
    public static JGroupsClustering getInstance() {
        if (jGroupsClustering == null) {
            jGroupsClustering = new JGroupsClustering();
        }
        return jGroupsClustering;
    }

    /**
     * Resolves the primary node's configured name to its member address in the current view.
     * Returns null when the channel is not connected or that node is absent.
     */
    public Address getPrimaryNodeAddress() {
        return getInstance().getAddress(ClusterUtil.getPrimaryNodeName());
    }

    /**
     * This function would create the actual Channel based on the
     * ProtocolStack in the configured config file (tcp.xml by default).
     */
    @Override
    public void createChannel(List<String> membersHostName, String bindAddress, String name) throws Exception {
        // An open channel is closed first. Once closed, the channel, dispatcher and executor
        // references are dropped so a fresh JChannel is built from the stack config below.
        if (jChannel != null) {
            if (jChannel.isOpen()) {
                logger.log(Level.FINE, "JChannel is open, closing it");
                jChannel.close();
            }
            if (jChannel.isClosed()) {
                jChannel = null;
                msgDispatcher = null;
                executionRunner = null;
                executionService = null;
            }
        }
        /* Having the local address as system property for the external address. */
        String bindAddr = getPreferredAddr(bindAddress);
        // Null means the address could not be resolved or no usable interface was found (see
        // getPreferredAddr), and the node cannot join without one.
        if (bindAddr == null) {
            throw new ClusterException("ads.cluster.clustering.cannot_start_cluster");
        }
        System.setProperty("jgroups.external_addr", bindAddr);
        try {
            // Records this node's chosen address under its own node name. A failure here is only
            // logged, and channel setup continues.
            ClusterHandler.setClusterParam("BIND_ADDR_" + ClusterUtil.getCurrNodeName(), bindAddr);
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
        }
        if (jChannel == null) {
            jChannel = new JChannel(ClusterHandler.getClusterParam("CLUSTER_PROPS_XML", "tcp.xml"));
        }
        // The transport listens on the configured ANYLOCAL_ADDR, while the external address set
        // above is what peers are told to reach.
        jChannel.getProtocolStack().getTransport().setBindAddress(Inet4Address.getByName(ClusterHandler.getClusterParam("ANYLOCAL_ADDR")));
        AUTH auth = new AUTH();
        auth.setAuthToken(new CustomAuthToken());
        // Registers the custom encryption protocol class under an ID only when none is registered
        // yet, so repeated createChannel calls don't register it twice.
        if (ClassConfigurator.getProtocolId(JGEncrypt.class) == 0) {
            ClassConfigurator.addProtocol((short) 513, JGEncrypt.class);
        }
        JGEncrypt symEncrypt = new JGEncrypt();
        symEncrypt.setLevel(Level.SEVERE.getName());
        CENTRAL_EXECUTOR centralExecutor = new CENTRAL_EXECUTOR();
        // MERGE3 and GMS must be in the loaded stack config, or the lookup yields null and the
        // setter call throws. Merge checks run every 5 to 8 seconds, and a join attempt waits 6
        // seconds.
        MERGE3 merge3 = (MERGE3) jChannel.getProtocolStack().findProtocol(MERGE3.class);
        merge3.setMinInterval(5000);
        merge3.setMaxInterval(8000);
        GMS gms = (GMS) jChannel.getProtocolStack().findProtocol(GMS.class);
        gms.setJoinTimeout(6000);
        CENTRAL_LOCK central_lock = new CENTRAL_LOCK();
        // Lock state is replicated to two members besides the coordinator, so held locks survive
        // the coordinator's loss.
        central_lock.setNumberOfBackups(2);
        SUPERVISOR supervisor = new SUPERVISOR();

        //checking for an open port number starting from 7800
        int portRange = 5;
        // The probe tries ports 7800 through 7806, moving up one for each busy port, and throws
        // when 7806 is busy too. For example, with 7800 and 7801 busy the node binds 7802.
        int port = 7800;
        for (int i = 0; i <= (portRange + 1) && !PersistenceUtil.isPortFree(port); i++) {
            port += 1;
            if (i == portRange + 1) {
                throw new ClusterException("ads.cluster.clustering.cannot_start_cluster");
            }
        }
        // CLUSTER_PORT replaces the probed port outright, but only after the probe has run, so the
        // probe can still throw when 7800–7806 are all busy.
        final String customPort = StartupUtil.getProductDetails("CLUSTER_PORT");
        if (customPort != null) {
            port = Integer.parseInt(customPort);
        }
        jChannel.getProtocolStack().getTransport().setBindPort(port);
        // Discovery hosts are set only when member names are given. Otherwise TCPPING keeps the
        // initial hosts from the stack config.
        if (membersHostName != null && !membersHostName.isEmpty()) {
            TCPPING tcpping = (TCPPING) jChannel.getProtocolStack().findProtocol(TCPPING.class);
            LinkedHashSet<PhysicalAddress> addressLinkedHashSet = new LinkedHashSet<>();
            // Peers are expected to listen from the same base as this node: 7800, or CLUSTER_PORT
            // when it is set.
            int discoveryPort = customPort != null ? port : 7800;
            logger.log(Level.INFO, "JChannel is open with port: " + discoveryPort);
            // CLUSTER_PORT_RANGE changes how many ports are listed per peer below. It does not
            // affect the bind probe, which has already run.
            final String customPortRange = StartupUtil.getProductDetails("CLUSTER_PORT_RANGE");
            if (customPortRange != null) {
                portRange = Integer.parseInt(customPortRange);
            }
            for (String hostName : membersHostName) {
                // Skips this node itself, whether it is listed by the name given or by the
                // resolved address.
                if (!bindAddress.equals(hostName) && !bindAddr.equals(hostName)) {
                    try {
                        int tempPort = discoveryPort;
                        // A peer on this same machine can't be at the base port if that port is
                        // taken, so its ports are listed from this node's own bind port instead.
                        if (CommonUtil.isSameHost(hostName) && !PersistenceUtil.isPortFree(discoveryPort)) {
                            tempPort = port;
                            logger.log(Level.INFO, "Port {0} is already in use, using {1} instead for JChannel", new Object[]{discoveryPort, port});
                        }
                        InetAddress[] allHostAddresses = Inet4Address.getAllByName(hostName);
                        // Each resolved address is listed at portRange+1 consecutive ports; with
                        // the defaults, that is 7800 through 7805. The LinkedHashSet keeps
                        // first-seen order and drops duplicates when names resolve to the same
                        // address.
                        for (int j = 0; j <= portRange; j++) {
                            for (int i = 0; allHostAddresses != null && i < allHostAddresses.length; i++) {
                                addressLinkedHashSet.add(new IpAddress(allHostAddresses[i], tempPort + j));
                            }
                        }
                    } catch (UnknownHostException unknownHostExc) {
                        // An unresolvable peer is skipped rather than failing the channel, so a
                        // node can start while some listed members are down.
                        logger.log(Level.INFO, "Ignoring this unknown host - {0} {1}", new Object[]{hostName, unknownHostExc.getMessage()});
                    } catch (Exception e) {
                        logger.log(Level.INFO, "", e.getMessage());
                    }
                }
            }
            logger.log(Level.INFO, "Cluster initial host addresses: {0}", addressLinkedHashSet);
            tcpping.setInitialHosts(new ArrayList<>(addressLinkedHashSet));
        }
        // In JGroups' ProtocolStack, position 1 means above and 2 means below. SUPERVISOR goes
        // just above the transport, AUTH just below GMS so join requests are authenticated, and
        // encryption just below NAKACK2; the executor and lock protocols go at the top.
        jChannel.getProtocolStack().insertProtocol(supervisor, 1, TP.class);
        jChannel.getProtocolStack().insertProtocol(auth, 2, GMS.class);
        jChannel.getProtocolStack().insertProtocol(symEncrypt, 2, NAKACK2.class);
        jChannel.getProtocolStack().insertProtocolAtTop(centralExecutor);
        jChannel.getProtocolStack().insertProtocolAtTop(central_lock);
        jChannel.setName(name);
        // These protocols were inserted into an already built stack, so each needs its own init
        // call here.
        auth.init();
        symEncrypt.init();
        centralExecutor.init();
        central_lock.init();
        supervisor.init();
        // Runs NodeStatusUpdater every 30000 ms for as long as the supervisor runs.
        supervisor.installRule(30000, new NodeStatusUpdater());
        // Both services wrap the channel now but only work once it is connected. The runner that
        // executes submitted tasks is started later, by getExecutionService.
        executionService = new ExecutionService(jChannel);
        lockService = new LockService(jChannel);
    }

    private String getPreferredAddr(String bindAddress) {
        try {
            InetAddress inetAddress = Inet4Address.getByName(bindAddress);
            if (inetAddress.isAnyLocalAddress() || inetAddress.isLoopbackAddress() || inetAddress.isLinkLocalAddress()) {
                ArrayList<InetAddress> siteLocal = new ArrayList<InetAddress>();
                ArrayList<InetAddress> otherAddr = new ArrayList<InetAddress>();
                ArrayList<InetAddress> linkLocal = new ArrayList<InetAddress>();

                InetAddress[] addresses = Inet4Address.getAllByName(bindAddress);
                for (InetAddress address : addresses) {
                    if (address.isLinkLocalAddress()) {
                        linkLocal.add(address);
                    } else if (address.isSiteLocalAddress()) {
                        siteLocal.add(address);
                    } else if (!address.isAnyLocalAddress() && !address.isLoopbackAddress()) {
                        otherAddr.add(address);
                    }
                }
                if (!siteLocal.isEmpty()) {
                    return siteLocal.get(0).getHostAddress();
                } else if (!otherAddr.isEmpty()) {
                    return otherAddr.get(0).getHostAddress();
                } else if (!linkLocal.isEmpty()) {
                    return linkLocal.get(0).getHostAddress();
                } else {
                    throw new ClusterException("ads.cluster.clustering.cannot_start_cluster");
                }
            } else {
                return inetAddress.getHostAddress();
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in getPreferredAddr()", e);
            return null;
        }
    }

    /**
     * Joins the cluster named by getClusterName. A channel that is already connected or connecting
     * is left alone, so repeated calls do nothing more. Own messages are discarded so a broadcast
     * isn't also handled by its sender.
     */
    public void connect() throws Exception {
        if (jChannel != null) {
            if (!jChannel.isConnected() && !jChannel.isConnecting()) {
                jChannel.connect(getClusterName());
                jChannel.setDiscardOwnMessages(true);
            }
        } else {
            throw new IllegalStateException("Channel is not created");
        }
    }

    /**
     * The dispatcher is attached before connect so it is in place for the first view and incoming
     * requests. The queue flush comes last because resolving node names needs a connected channel.
     */
    @Override
    public void startCluster(List<String> memberHostNames, String bindAddress, String nodeName) throws Exception {
        logger.log(Level.INFO, "Creating Channel for cluster node: {0}", nodeName);
        createChannel(memberHostNames, bindAddress, nodeName);
        createAndRegisterMsgDispatcher();
        connect();
        logger.log(Level.INFO, "Cluster started and connected for node: {0}", new Object[]{nodeName});
        processStartUpMessageQueue();
    }

    /**
     * Requests arriving on the channel go to BaseRequestHandler, and view changes go to
     * DefaultMembershipListener. Each call replaces the previous dispatcher.
     */
    public void createAndRegisterMsgDispatcher() {
        if (jChannel == null) {
            throw new IllegalStateException("channel is not created ");
        }
        membershipListener = new DefaultMembershipListener();
        msgDispatcher = new MessageDispatcher(jChannel, null, membershipListener, new BaseRequestHandler());
    }

    /**
     * Wraps the operation and data with ClusterUtil.constructData into the map form the other
     * overload takes.
     */
    @Override
    public boolean addMessageToStartUpQueue(List<String> nodeNameList, String operation, Object data) throws Exception {
        return this.addMessageToStartUpQueue(nodeNameList, ClusterUtil.constructData(operation, data));
    }

    /**
     * Returns true when the message was queued, and false when it was sent at once because the
     * flush has already begun. Null names mean all members.
     */
    @Override
    public boolean addMessageToStartUpQueue(List<String> nodeNameList, HashMap<String, Object> data) throws Exception {
        if (queueProcessed) {
            logger.log(Level.INFO, "Queue is already processed or in progress, dispatching message immediately.");
            this.sendMessageAsync(data, getAddresses(nodeNameList));
            return false;
        } else {
            STARTUP_MESSAGE_QUEUE.add(new AbstractMap.SimpleEntry<>(nodeNameList, data));
            return true;
        }
    }

    @Override
    public void processStartUpMessageQueue() {
        ThreadUtil.executeTask(
                () -> {
                    try {
                        // The flag is set before iterating, so messages added from now on are sent
                        // directly instead of being appended to the list being read.
                        queueProcessed = true;
                        for (Map.Entry<List<String>, HashMap<String, Object>> entry : STARTUP_MESSAGE_QUEUE) {
                            List<String> nodeNames = entry.getKey();
                            if (nodeNames != null) {
                                // countStart caps the polls per node and starts again at 10 for
                                // each queued entry.
                                int count, countStart = 10;
                                for (String nodeName : nodeNames) {
                                    count = 0;
                                    // Polls every 6 seconds until the node appears in the view.
                                    // After the cap, the message is sent anyway, with a null
                                    // address in that node's slot.
                                    while (ClusterUtil.getClusterInstance().getAddress(nodeName) == null && count < countStart) {
                                        Thread.sleep(6000);
                                        ++count;
                                    }
                                    // Once a node needed two or more waits, the cap halves for the
                                    // rest of this entry, down to 1. For example, a first node
                                    // that took 3 waits (18 s) drops the cap from 10 to 5, and a
                                    // second slow node drops it to 2.
                                    if (count > 1 && countStart > 1) {
                                        countStart /= 2; // reduce the retry count if it is going beyond second retry
                                    }
                                }
                                logger.log(Level.INFO, "Processing message queue for nodes: {0}", nodeNames);
                            } else {
                                logger.log(Level.WARNING, "Node names list is null hence sending message to all nodes without checking if " +
                                        "the nodes are available.");
                            }
                            // A null node list gives null destinations, which MessageDispatcher
                            // treats as every member. Any exception ends the flush, and the
                            // remaining entries are not sent.
                            this.sendMessageAsync(entry.getValue(), getAddresses(nodeNames));
                        }
                    } catch (Exception e) {
                        logger.log(Level.WARNING, "Exception in processMessageQueue()", e);
                    }
                }
        );
    }

    /**
     * Null until createAndRegisterMsgDispatcher has run.
     */
    public MessageDispatcher getMsgDispatcher() {
        return msgDispatcher;
    }

    /**
     * Fire-and-forget broadcast: null destinations reach every member, and no reply is awaited.
     */
    @Override
    public void castMessageToAllNodes(String operation, Object data) throws Exception {
        HashMap<String, Object> map = ClusterUtil.constructData(operation, data);
        sendMessageAsync(map, (List<Address>) null);
    }

    /**
     * Blocks until every destination replies or the timeout passes. A negative timeout becomes
     * 30000 ms, and null destinations mean all members. The returned list holds one response per
     * target.
     */
    @Override
    public RspList<Object> sendMessage(HashMap<String, Object> data, List<Address> destAddresses, long timeout) throws Exception {
        clusterPreCheck();
        ByteArrayOutputStream baos = SerializationUtil.serialize(data);
        Message message = new Message();
        message.setBuffer(baos.toByteArray());
        timeout = timeout < 0 ? 30000 : timeout;
        RequestOptions requestOptions = new RequestOptions(ResponseMode.GET_ALL, timeout, true);
        return msgDispatcher.castMessage(destAddresses, message, requestOptions);
    }

    /**
     * Unicast request to one member that blocks up to the timeout (30000 ms when negative).
     * Returns that member's reply value.
     */
    @Override
    public Message sendMessage(HashMap<String, Object> data, Address address, long timeout) throws Exception {
        clusterPreCheck();
        ByteArrayOutputStream baos = SerializationUtil.serialize(data);
        Message message = new Message(address, baos.toByteArray());
        timeout = timeout < 0 ? 30000 : timeout;
        RequestOptions requestOptions = new RequestOptions(ResponseMode.GET_ALL, timeout, true);
        requestOptions.setAnycasting(true);
        requestOptions.setMode(ResponseMode.GET_ALL);
        return msgDispatcher.sendMessage(message, requestOptions);
    }

    /**
     * Same blocking cast as the address-list form, but the targets come from logical names via
     * getAddresses and the timeout is fixed at 30000 ms. A null list reaches all members.
     */
    @Override
    public RspList<Object> sendMessage(HashMap<String, Object> data, List<String> nodeNames) throws Exception {
        clusterPreCheck();
        List<Address> destAddresses = getAddresses(nodeNames);
        ByteArrayOutputStream baos = SerializationUtil.serialize(data);
        Message message = new Message();
        message.setBuffer(baos.toByteArray());
        long timeout = 30000;
        RequestOptions requestOptions = new RequestOptions(ResponseMode.GET_ALL, timeout, true);
        return msgDispatcher.castMessage(destAddresses, message, requestOptions);
    }

    /**
     * Blocking unicast to the named member with a 30000 ms timeout. When the name is not in the
     * view, the destination is left null.
     */
    @Override
    public Message sendMessage(HashMap<String, Object> data, String nodeName) throws Exception {
        clusterPreCheck();
        Address address = getAddress(nodeName);
        ByteArrayOutputStream baos = SerializationUtil.serialize(data);
        Message message = new Message();
        message.setBuffer(baos.toByteArray());
        message.setDest(address);
        long timeout = 30000;
        RequestOptions requestOptions = new RequestOptions(ResponseMode.GET_ALL, timeout, true);
        return msgDispatcher.sendMessage(message, requestOptions);
    }

    /**
     * GET_NONE returns as soon as the message is sent, without waiting for replies. With
     * anycasting, a destination list is sent as separate unicasts, while null goes to all members.
     */
    @Override
    public void sendMessageAsync(HashMap<String, Object> data, List<Address> destAddresses) throws Exception {
        clusterPreCheck();
        ByteArrayOutputStream baos = SerializationUtil.serialize(data);
        Message message = new Message();
        message.setBuffer(baos.toByteArray());
        RequestOptions requestOptions = new RequestOptions();
        requestOptions.setAnycasting(true);
        requestOptions.setMode(ResponseMode.GET_NONE);

        msgDispatcher.castMessage(destAddresses, message, requestOptions);
    }

    /**
     * The reply is a Message whose buffer deserializes back into a map, and only its RESPONSE_DATA
     * value is returned.
     */
    @Override
    public Object sendMessage(String nodeName, String operation, Object data) throws Exception {
        clusterPreCheck();
        HashMap<String, Object> map = ClusterUtil.constructData(operation, data);
        Message retMsg = sendMessage(map, nodeName);
        Map<String, Object> result = SerializationUtil.deserailize(retMsg.getBuffer());
        return result.get("RESPONSE_DATA");
    }

    /**
     * Results are keyed by each sender address's string form. A member that failed has its
     * exception stored as the value, so callers must tell results from throwables.
     */
    @Override
    public Map<String, Object> sendMessage(ArrayList<String> nodeNameList, String operation, Object data) throws Exception {
        clusterPreCheck();
        Map<String, Object> result = new HashMap<>();
        HashMap<String, Object> map = ClusterUtil.constructData(operation, data);
        RspList<Object> rsps = sendMessage(map, nodeNameList);
        Iterator<Rsp<Object>> resultIter = rsps.iterator();
        // If one of the nodes return exception
        while (resultIter.hasNext()) {
            Rsp<Object> response = resultIter.next();
            String nodeName = response.getSender().toString();
            if (!response.hasException()) {
                Message retMsg = (Message) response.getValue();
                Map<String, Object> message = SerializationUtil.deserailize(retMsg.getBuffer());
                Object msg = message.get("RESPONSE_DATA");
                result.put(nodeName, msg);
            } else {
                result.put(nodeName, response.getException());
            }
        }
        return result;
    }

    /**
     * Returns null when disconnected or given null names, which the senders treat as all members.
     * Names not in the view give null entries, so the list stays aligned with the input.
     */
    private List<Address> getAddresses(List<String> nodeNames) {
        if (!jChannel.isConnected() || nodeNames == null)
            return null;
        List<Address> addresses = new ArrayList<Address>();
        for (int i = 0; i < nodeNames.size(); i++) {
            addresses.add(getAddress(nodeNames.get(i)));
        }
        return addresses;
    }

    /**
     * Scans the current view for the first member whose logical name equals the argument, which
     * must not be null. Returns null when disconnected or when nothing matches.
     */
    @Override
    public Address getAddress(String logicalName) {
        if (jChannel == null || !jChannel.isConnected()) {
            return null;
        }
        Address getAddress = null;
        List<Address> addresses = jChannel.getView().getMembers();
        OUT:
        for (Address address : addresses) {
            if (logicalName.equals(jChannel.getName(address))) {
                getAddress = address;
                break OUT;
            }
        }
        return getAddress;
    }

    @Override
    public String getName(Address address) {
        if (jChannel == null || !jChannel.isConnected()) {
            return null;
        }
        return jChannel.getName(address);
    }

    /**
     * The first call starts one ExecutionRunner on a new single-thread pool, so this node runs
     * tasks submitted through the service. Later calls reuse that runner until createChannel drops
     * it.
     */
    public ExecutionService getExecutionService() {
        if (executionRunner == null) {
            executionRunner = new ExecutionRunner(jChannel);
            Executors.newFixedThreadPool(1).submit(executionRunner);
        }
        return executionService;
    }

    /**
     * Unlike the name lookups, this throws instead of returning null when there is no open
     * channel.
     */
    @Override
    public Address getAddress() {
        if (jChannel == null || jChannel.isClosed()) {
            throw new IllegalStateException("Channel is either null or closed");
        }
        return jChannel.getAddress();
    }

    @Override
    public int getTransportBindPort() {
        if (jChannel == null || jChannel.isClosed()) {
            throw new IllegalStateException("Channel is either null or closed");
        }
        return jChannel.getProtocolStack().getTransport().getBindPort();
    }

    @Override
    public boolean isActive() {
        return (jChannel != null && jChannel.isConnected());
    }

    /**
     * Guards every send: the channel must be connected and the dispatcher created, which
     * startCluster ensures in that order.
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
     * Closes the dispatcher and then the channel. The fields are kept, so a later createChannel
     * sees a closed channel and builds a new one.
     */
    @Override
    public void stop() {
        Util.close(msgDispatcher, jChannel);
    }

    /**
     * Null until createChannel has run.
     */
    @Override
    public LockService getLockService() {
        return lockService;
    }

    /**
     * Before createChannel has built the lock service, this returns without locking and the caller
     * proceeds unlocked.
     */
    public void lock(String lockName) throws InterruptedException {
        if (lockService != null) {
            final Lock lock = lockService.getLock(lockName);
            // If the lock is not acquired within 60 seconds, an exception stops the caller from
            // carrying on without holding the lock.
            if (!lock.tryLock(60, TimeUnit.SECONDS)) {
                throw new IllegalStateException("Could not acquire cluster lock: " + lockName);
            }
        }
    }

    /**
     * The caller must hold the named lock. Like lock, this does nothing before createChannel has
     * built the service.
     */
    public void unlock(String lockName) {
        if (lockService != null) {
            final Lock lock = lockService.getLock(lockName);
            lock.unlock();
        }
    }

    public String getClusterName() {
        return ClusterHandler.getClusterParam("CLUSTER_NAME", DEFAULT_CLUSTER_NAME);
    }

    /**
     * Reads the view through the dispatcher's channel, so the dispatcher must exist and the
     * channel must hold a view. Returns, in view order, the members whose names are in the list;
     * unknown names are simply absent, unlike in getAddresses.
     */
    @Override
    public List<Address> getAddrOfNodes(List<String> nodeList) {
        ArrayList<Address> addrOfnodesWithDB = new ArrayList<Address>();
        List<Address> addresses = getInstance().getMsgDispatcher().getChannel().getView().getMembers();
        for (int i = 0; i < addresses.size(); i++) {
            Address address = addresses.get(i);
            String name = getInstance().getMsgDispatcher().getChannel().getName(address);
            if (nodeList.contains(name)) {
                addrOfnodesWithDB.add(address);
            }
        }
        return addrOfnodesWithDB;
    }

    /**
     * Keeps the input order. Each name is null when disconnected or when the address has no known
     * name.
     */
    @Override
    public List<String> getNodeNames(List<Address> addresses) {
        List<String> nodeNames = new ArrayList<String>();
        for (int i = 0; i < addresses.size(); i++) {
            nodeNames.add(getName(addresses.get(i)));
        }
        return nodeNames;
    }

    /**
     * Returns null when there is no connected channel.
     */
    public View getCurrentView() {
        if (jChannel != null && jChannel.isConnected()) {
            return jChannel.getView();
        } else {
            return null;
        }
    }
}
