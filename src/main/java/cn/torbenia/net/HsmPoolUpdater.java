/*
 * Applies a changed configuration to the HSM driver pools of a running Communication instance,
 * reusing drivers whose identity is unchanged. updatePool reloads settings through loadHsmConfig,
 * refuses a change of workType, and then takes one of three paths: the EKMS HP path
 * (applyHostArguments), the MASTER cluster path (updateMasterPool), or HOST sections handled
 * either as named groups (updateGroupPools) or as one flat driver array. Each path ends in
 * mergeHsmDrivers, which matches old and new drivers by hsmKey, connects the added ones and builds
 * one parameter string per old driver; exchangeLinkNumAndTimeout uses that string to keep, retune
 * or drop the driver, and dropped drivers go to releaseDrivers. The merged settings are written
 * back into Communication fields and statics, driverIndex is reset to 0, and the synchronized
 * entry points run one at a time on the class lock.
 */
package cn.torbenia.net;

import cn.com.torbenia.security.jce.TaGmJceProvider;
import cn.com.torbenia.security.jsse.TaGmJsseProvider;
import cn.torbenia.common.ErrorCodes;
import cn.torbenia.common.TACryptConst;
import cn.torbenia.configuration.Configuration;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.CertUtils;
import cn.torbenia.kits.Forms;
import cn.torbenia.kits.Utils;
import cn.torbenia.kits.WeightRandom;
import cn.torbenia.kits.string.Strings;
import cn.torbenia.logger.Logger;
import cn.torbenia.net.ali.HsmNode;
import cn.torbenia.net.ali.HsmNodeList;
import cn.torbenia.net.ali.LinkAllocator;
import cn.torbenia.net.event.DeviceListener;
import cn.torbenia.net.other.DriverGroup;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.naming.ConfigurationException;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * 配置文件变更时更新密码机连接池
 */
public class HsmPoolUpdater {
    /**
     * Entry point for a configuration change. The mode comes from the new configuration, not from
     * the running instance: the cluster path needs both MASTER.hsmModel and SLAVER.host, and
     * otherwise the EKMS sections are loaded first. Any exception from the steps below,
     * TAExceptions included, is logged and rethrown wrapped in a new TAException.
     */
    public static synchronized void updatePool(Communication communication, Configuration conf, String hsmModel,
        String keyPassword) throws TAException {
        try {
            boolean ifUseMaster = false;
            boolean isEKMSHP = false;
            Map<String, Object> tempMap = new HashMap<String, Object>(16);
            String masterHsmModel = conf.getValue("MASTER", "hsmModel");
            String slaveHostMaster = conf.getValue("SLAVER", "host");
            // With either key missing, the EKMS sections are loaded. For that domain loadHsmConfig
            // skips the HOST/GROUP counting pass, reads EKMS1, EKMS2 and so on until a section
            // lacks hsmModel, and flags IS_EKMS_HP_VERSION when one of them names the KMS model.
            // The returned map also carries workType for the check below, even when no EKMS
            // section exists.
            if (Strings.isNull(masterHsmModel) || Strings.isNull(slaveHostMaster)) {
                tempMap = loadHsmConfig(conf, hsmModel, keyPassword, "EKMS", communication.deviceListener,
                    communication.waitingTime);
                // loadHsmConfig puts this flag on every run that returns, so the unboxing cast
                // always finds a value.
                isEKMSHP = (boolean)tempMap.get("IS_EKMS_HP_VERSION");
            } else {
                // Cluster mode reads only workType here, straight from GLOBAL with default 0.
                // updateMasterPool performs the full MASTER load itself once the workType check
                // has passed.
                ifUseMaster = true;
                tempMap.put("workType", conf.getValueInt("GLOBAL", "workType", 0));
            }

            // 判断配置文件的工作模式 修改的配置文件和原来配置的配置文件一致。否则驱动无法正常工作
            if (communication.workType != (int)tempMap.get("workType")) {
                // The new workType must equal the running one, so a change such as 2 to 1 is
                // refused. The TAException thrown here is caught by this method's own catch block
                // and wrapped a second time.
                Logger.appendError("Unsupported work mode changes[" + communication.workType + "--->"
                        + (int)tempMap.get("workType") + "].");
                throw new TAException("Unsupported work mode changes[" + communication.workType + "--->"
                        + (int)tempMap.get("workType") + "].");
            }

            // isEKMSHP and ifUseMaster are never both true, because the EKMS load only happens
            // when the cluster keys are incomplete. The last branch covers plain HOST or GROUP
            // sections.
            if (isEKMSHP) {
                applyHostArguments(communication, conf, hsmModel, keyPassword, tempMap);
            } else if (ifUseMaster) {
                updateMasterPool(communication, conf, hsmModel, keyPassword);
            } else {
                List<HsmDriver> unDealOldHsms;
                Map<String, Object> retMap;
                // The HOST domain is loaded afresh, and the EKMS map loaded above is discarded.
                // loadHsmConfig either fills its map or throws, so in practice the size test
                // passes whenever no exception was raised.
                tempMap = loadHsmConfig(conf, hsmModel, keyPassword, "HOST", communication.deviceListener,
                    communication.waitingTime);
                if (tempMap.size() > 0) {
                    // true表识配置文件配置了组名；false表识没有配置组名
                    if ((boolean)tempMap.get("IS_USE_GROUP_NAME")) {
                        // IS_USE_GROUP_NAME is true when any GROUP section has a name. It is also
                        // true whenever workType is 1, where loadHsmConfig regroups the drivers
                        // under the keys MASTER and STANDBY. updateGroupPools handles both cases
                        // against communication.groupHsms.
                        updateGroupPools(communication, tempMap, (Map<String, DriverGroup>)tempMap.get("groupHsms"));
                    } else {
                        // 解析配置文件得到的List HSM对象
                        ArrayList<HsmDriver> allHsms = (ArrayList<HsmDriver>)tempMap.get("allHsms");
                        // Flat mode merges the new drivers against the live hsmDrivers array.
                        // Besides returning the merged array, mergeHsmDrivers copies the global
                        // settings of tempMap (retry values, charset, DNS and IP lists, TLS
                        // material and more) into communication.
                        retMap = mergeHsmDrivers(communication, communication.hsmDrivers, tempMap, allHsms);
                        // result is absent only when the new configuration yielded no drivers; the
                        // current array and settings then stay as they are.
                        if (null != retMap.get("result")) {// 解析配置文件，再次获取到的更新好的HSM
                            communication.hsmDrivers = (HsmDriver[])retMap.get("result");
                            Logger.appendWarn(
                                "The updated result hsm info is [" + Arrays.toString(communication.hsmDrivers) + "].");
                            Logger.appendDebug(
                                "The updated result hsm info is [" + Arrays.toString(communication.hsmDrivers) + "].");
                            Logger.appendError(
                                "The updated result hsm info is [" + Arrays.toString(communication.hsmDrivers) + "].");
                        }
                        // After a merge, unDealOldHsms is always a list, possibly empty, so the
                        // index reset runs on every successful merge. releaseDrivers does nothing
                        // for an empty list.
                        if (null != retMap.get("unDealOldHsms")) {
                            communication.driverIndex = 0; // 如果不重新置位为0 那么获取驱动时，则不能正确获取
                            unDealOldHsms = (List<HsmDriver>)retMap.get("unDealOldHsms");
                            releaseDrivers(unDealOldHsms); // 释放不再使用的旧驱动
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Every failure, including TAExceptions raised by the helpers, is wrapped here, so the
            // caller sees one exception type with the cause attached.
            Logger.appendError(e, "updateSocketPoolUtil error, caused by[" + e.getMessage() + "].");
            throw new TAException(e, "updateSocketPoolUtil error, caused by[" + e.getMessage() + "].");
        }
    }

    /**
     * 组名模式 更新组名连接池 根据新配置文件的组名和组名下的连接 对老的组名和组下连接进行相应的更新
     *
     * @param communication {@link Communication}
     * @param tempMap 新配置文件解析得到的参数
     * @param newGroupHsms 新配置文件中的组名和对应的驱动
     * @throws TAException
     */
    private static synchronized void updateGroupPools(Communication communication,
        Map<String, Object> tempMap, Map<String, DriverGroup> newGroupHsms) throws TAException {
        // Builds a replacement groupHsms map in three passes. Groups found only in the new
        // configuration get their drivers connected and are added as they are. Groups present in
        // both are merged driver by driver through mergeHsmDrivers. Groups found only in the old
        // configuration have all their drivers marked for release. communication.groupHsms itself
        // is replaced only after all three passes. unDealOldHsms collects the drivers to release
        // from the second and third passes.
        List<HsmDriver> unDealOldHsms = new ArrayList<HsmDriver>();
        Map<String, Object> retMap;
        Map<String, DriverGroup> groupHsms = new HashMap<String, DriverGroup>();// 记录已有组名的HSM

        // These are name lists rather than key sets; the contains checks below keep each name
        // once.
        ArrayList<String> oldGroupNames = new ArrayList<String>();
        ArrayList<String> newGroupNames = new ArrayList<String>();

        // 遍历获取HSM组的名字
        for (Map.Entry<String, DriverGroup> entry : newGroupHsms.entrySet()) {
            // The inner loop rebuilds the old-name list once for every new group; duplicates are
            // skipped, so the result equals a single pass. When newGroupHsms is empty the inner
            // loop never runs and oldGroupNames stays empty, so the removal pass below finds
            // nothing.
            if (!newGroupNames.contains(entry.getKey())) {
                newGroupNames.add(entry.getKey());
            }
            for (Map.Entry<String, DriverGroup> en : communication.groupHsms.entrySet()) {
                if (!oldGroupNames.contains(en.getKey())) {
                    oldGroupNames.add(en.getKey());
                }
            }
        }
        // 组装新增的组连接池
        for (String newGroup : newGroupNames) {
            // This group is absent from the running configuration, so each of its drivers is
            // connected through reconnect before the group is accepted.
            if (!oldGroupNames.contains(newGroup)) {
                // 首先获取新组的密码机个数
                HsmDriver[] newGroupdrivers = new HsmDriver[newGroupHsms.get(newGroup).getDrivers().length];
                int k = 0;
                for (HsmDriver driver : newGroupHsms.get(newGroup).getDrivers()) {
                    try {
                        newGroupdrivers[k++] = driver; // initType为1时连接失败的驱动保留，由心跳修复
                        // reconnect runs after the slot is filled, so when it throws, the cleanup
                        // below also finalizes this driver.
                        driver.reconnect();
                    } catch (Exception e) {
                        // With initType 0 any connection failure is fatal for the whole update.
                        // Every driver of the new groups already assembled in this call is
                        // finalized, then the partly filled array of this group, and the exception
                        // is rethrown before communication.groupHsms is touched.
                        if (0 == driver.initType) {
                            if (groupHsms != null && groupHsms.size() > 0) {
                                for (Map.Entry<String, DriverGroup> entry : groupHsms.entrySet()) {
                                    HsmDriver[] tempDrivers = entry.getValue().getDrivers();
                                    for (HsmDriver temp : tempDrivers) {
                                        temp.finalize();
                                    }
                                }
                            }
                            // Null slots belong to drivers not reached yet; for example, a failure
                            // on the second of four drivers leaves two trailing nulls.
                            for (HsmDriver temp : newGroupdrivers) {
                                if (null != temp) {
                                    temp.finalize();
                                }
                            }
                            throw e;
                        }
                    }
                }
                // The new group is added with its full configured driver set, including drivers
                // that failed to connect under initType 1.
                groupHsms.put(newGroup, new DriverGroup(newGroup, newGroupdrivers, 0));
            }
        }

        // 新旧配置都包含的组名
        for (Map.Entry<String, DriverGroup> newGroup : newGroupHsms.entrySet()) {
            // This pass handles groups present in both configurations: the old group's driver
            // array is merged with the new group's drivers. Each merge also writes tempMap's
            // settings into communication, with the same values every time.
            for (Map.Entry<String, DriverGroup> oldGroup : communication.groupHsms.entrySet()) {
                if (newGroup.getKey().equals(oldGroup.getKey())) {
                    ArrayList<HsmDriver> hostList = new ArrayList<HsmDriver>();
                    HsmDriver[] newHsms = newGroup.getValue().getDrivers();
                    for (HsmDriver d : newHsms) {
                        hostList.add(d);
                    }
                    // The array is copied into a list because mergeHsmDrivers takes an ArrayList.
                    retMap = mergeHsmDrivers(communication, oldGroup.getValue().getDrivers(), tempMap, hostList);
                    // A missing result means the new group had no drivers; the group is then left
                    // out of the new map.
                    if (null != retMap.get("result")) {
                        HsmDriver[] result = (HsmDriver[])retMap.get("result");
                        groupHsms.put(newGroup.getKey(), new DriverGroup(newGroup.getKey(), result, 0));
                    }
                    // Drivers dropped from a shared group are only collected here; they are
                    // released once, after the swap.
                    if (null != retMap.get("unDealOldHsms")) {
                        unDealOldHsms.addAll((List<HsmDriver>)retMap.get("unDealOldHsms"));
                    }
                }
            }
        }

        // 组装减少的组连接池 对于新配置文件删除的组名，需要对其下面的连接数等进行修改 先获取减少的组名
        for (String oldGroup : oldGroupNames) {
            // This group is missing from the new configuration, so every driver gets a parameter
            // string with link count 0, which exchangeLinkNumAndTimeout treats as delete.
            if (!newGroupNames.contains(oldGroup)) {
                // 对减少的组连接池进行修改
                int p = 0;
                // There is one slot per old driver, filled in array order, because
                // exchangeLinkNumAndTimeout pairs slot i with driver i.
                ArrayList<String> apilinkList = new ArrayList<String>(
                    Collections.nCopies(communication.groupHsms.get(oldGroup).getDrivers().length, ""));
                for (HsmDriver oldDriver : communication.groupHsms.get(oldGroup).getDrivers()) {
                    // Example slot: 0-6000-6000-3_1_1-8-0 for a driver numbered 3_1_1 with both
                    // timeouts at 6000 and maxParallel 8. The hsmNo uses underscores, so splitting
                    // on '-' still yields six fields.
                    apilinkList.set(p, ("0-" + oldDriver.connTimeout + "-" + oldDriver.readTimeout + "-" + oldDriver.hsmNo + "-"
                        + oldDriver.maxParallel + "-" + oldDriver.idleTime));
                    p++;
                }
                // The old array is passed both as the drivers to rebuild and as addHsms, and the
                // returned result is ignored; only unDealOldHsms, here every driver of the group,
                // is used. Because exchangeLinkNumAndTimeout keeps none of these drivers,
                // rebuildDrivers changes none of them.
                retMap = rebuildDrivers(communication.groupHsms.get(oldGroup).getDrivers(), tempMap,
                    communication.groupHsms.get(oldGroup).getDrivers(), apilinkList);
                if (null != retMap.get("unDealOldHsms")) {
                    unDealOldHsms.addAll((List<HsmDriver>)retMap.get("unDealOldHsms"));
                }
            }
        }
        // Until this assignment, communication.groupHsms still refers to the previous map.
        communication.groupHsms = groupHsms;
        communication.driverIndex = 0; // 如果不重新置位为0 那么获取驱动时，则不能正确获取
        // Builds one log line that lists every group name with its drivers.
        StringBuffer groupDrivers = new StringBuffer();
        for (Map.Entry<String, DriverGroup> groupEntry : communication.groupHsms.entrySet()) {
            groupDrivers.append("[groupName = ").append(groupEntry.getKey()).append(",hsms = [")
                .append(Arrays.toString(groupEntry.getValue().getDrivers())).append("]]");

        }
        Logger.appendWarn("The updated result group hsm info is {" + groupDrivers.toString() + "}.");
        Logger.appendDebug("The updated result group hsm info is {" + groupDrivers.toString() + "}.");
        Logger.appendError("The updated result group hsm info is {" + groupDrivers.toString() + "}.");
        // Release comes after the swap, so the new map no longer refers to any driver being
        // finalized.
        releaseDrivers(unDealOldHsms); // 释放不再使用的旧驱动
    }

    /**
     * 集群连接池更新
     *
     * @param communication {@link Communication}
     * @param conf {@link Configuration}
     * @param hsmModel hsmModel
     * @param keyPassword 密钥库密码
     * @throws TAException
     * @throws ConfigurationException
     */
    private static synchronized void updateMasterPool(Communication communication, Configuration conf, String hsmModel,
        String keyPassword) throws TAException, ConfigurationException {
        // Cluster update. Drivers are rebuilt only when the total link count or the set of node
        // addresses has changed; otherwise communication is left as it is, apart from the in-place
        // sort of its ipList.
        List<HsmDriver> unDealOldHsms;
        Map<String, Object> retMap;
        // Loads only the MASTER section. For this domain loadHsmConfig fixes the section name to
        // MASTER, stops at the second iteration, and reads totalLinkNum instead of linkNum,
        // returning it under totalLinkNum.
        Map<String, Object> tempMap = loadHsmConfig(conf, hsmModel, keyPassword, "MASTER",
            communication.deviceListener, communication.waitingTime);
        // 使用第一个驱动的参数作为集群驱动的公共参数
        List<HsmDriver> allHsms = (ArrayList<HsmDriver>)tempMap.get("allHsms");
        // updatePool calls this only when MASTER.hsmModel is set, and loadHsmConfig throws when
        // that section produces no driver, so element 0 exists. Its per-driver values become the
        // shared parameters of every cluster node driver built below.
        tempMap.put("initType", allHsms.get(0).initType);
        tempMap.put("port", allHsms.get(0).port);
        tempMap.put("sysname", allHsms.get(0).signAppName);
        tempMap.put("signkey", allHsms.get(0).signSignKey);
        tempMap.put("appId", allHsms.get(0).kmsAppId);
        tempMap.put("ak", allHsms.get(0).kmsAk);
        tempMap.put("sk", allHsms.get(0).kmsSk);
        tempMap.put("validateType", allHsms.get(0).kmsValidateType);
        tempMap.put("hmacAlgorithm", allHsms.get(0).kmsHmacAlgorithm);
        tempMap.put("ifHeart", allHsms.get(0).heartbeatEnabled);
        tempMap.put("socketProtocol", allHsms.get(0).socketProtocol);
        tempMap.put("cipherSuites", allHsms.get(0).cipherSuites);
        tempMap.put("connTimeout", allHsms.get(0).connTimeout);
        tempMap.put("readTimeout", allHsms.get(0).readTimeout);
        tempMap.put("ifStaticLinkNum", allHsms.get(0).staticLinkNum);
        tempMap.put("maxParallel", allHsms.get(0).maxParallel);
        tempMap.put("idleTime", allHsms.get(0).idleTime);
        tempMap.put("argKeyManagers", allHsms.get(0).keyManagers);
        tempMap.put("argTrustManagers", allHsms.get(0).trustManagers);
        tempMap.put("encodeType", allHsms.get(0).encodeType);
        tempMap.put("msgHead", allHsms.get(0).msgHead);
        tempMap.put("msgHeadLength", allHsms.get(0).msgHeadLength);
        tempMap.put("msgTail", allHsms.get(0).msgTail);
        tempMap.put("msgTailLength", allHsms.get(0).msgTailLength);
        tempMap.put("fipsUserId", allHsms.get(0).fipsUserId);
        tempMap.put("fipsPinPwd", allHsms.get(0).fipsPinPwd);
        // resolveConfig reads this map and returns the cluster layout used below: masterHosts, the
        // isUseMaster flag and hsmInfo, a list of node lists.
        Map<String, Object> resolved = communication.resolveConfig(tempMap); // 重新获取整体线路信息，提供给创建驱动用
        String hosts = (String)resolved.get("masterHosts");
        boolean getNewClusterStatus = (boolean)resolved.get("isUseMaster");
        List<HsmNodeList> hsmInfo = (List<HsmNodeList>)resolved.get("hsmInfo");
        // All node lists are flattened into one HsmNodeList only to build the comparison string;
        // driver creation still uses the per-list structure.
        HsmNodeList masterNodes = new HsmNodeList();
        List<HsmNode> newNodeLists = new ArrayList<HsmNode>();
        for (HsmNodeList nodes : hsmInfo) {
            newNodeLists.addAll(nodes.getNodeList());
        }
        masterNodes.setNodeList(newNodeLists);
        // 根据新配置文件获取的线路信息
        String newHsmMetrices = tempMap.get("totalLinkNum") + "-" + Utils.createLinkString(masterNodes);
        // Sorts the live ipList in place before it is joined into the current fingerprint.
        Collections.sort(communication.ipList);

        // 当前密码机集群节点信息
        StringBuffer cClusterNodeList = new StringBuffer();
        // The current fingerprint is totalLinkNum followed by each address, all joined by '-'. For
        // example, 20 links on addresses b and a give 20-a-b after sorting.
        cClusterNodeList.append(communication.totalLinkNum).append("-");
        for (int i = 0; i < communication.ipList.size(); i++) {
            if (i == communication.ipList.size() - 1) {
                cClusterNodeList.append(communication.ipList.get(i));
            } else {
                cClusterNodeList.append(communication.ipList.get(i)).append("-");
            }
        }
        // The new fingerprint from Utils.createLinkString must follow the same layout for equal
        // clusters to compare equal. Any difference, such as 20 links becoming 24, triggers a full
        // rebuild of the cluster drivers.
        String originHsmMetrices = cClusterNodeList.toString();
        // 线路数和节点信息是否发生变化
        if (!newHsmMetrices.equals(originHsmMetrices)) {
            // 线路数和节点信息发生了变化 需要重新生成线路驱动
            Map<String, Object> clusterMap = buildClusterDrivers(tempMap, hosts, getNewClusterStatus, hsmInfo, true);
            // buildClusterDrivers also overwrites linkNum, maxParallel, idleTime and host in
            // tempMap, because it writes through this same map. It also creates a HsmChangeThread
            // without starting it.
            ArrayList<HsmDriver> hsmDrivers = (ArrayList<HsmDriver>)clusterMap.get("allHsms");
            // The node addresses replace the DNS and IP lists loaded from the MASTER section.
            // mergeHsmDrivers then stores them in communication.ipList, which the next fingerprint
            // is built from.
            tempMap.replace("DNS_LIST", clusterMap.get("DNS_LIST"));
            tempMap.replace("IP_LIST", clusterMap.get("IP_LIST"));
            // 更新驱动
            retMap = mergeHsmDrivers(communication, communication.hsmDrivers, tempMap, hsmDrivers);
            // The merge result is handled the same way as in the flat HOST path of updatePool.
            if (null != retMap.get("result")) {// 解析配置文件，再次获取到的更新好的HSM
                communication.hsmDrivers = (HsmDriver[])retMap.get("result");
                Logger.appendWarn("The updated result hsm info is [" + Arrays.toString(communication.hsmDrivers) + "].");
                Logger.appendDebug("The updated result hsm info is [" + Arrays.toString(communication.hsmDrivers) + "].");
                Logger.appendError("The updated result hsm info is [" + Arrays.toString(communication.hsmDrivers) + "].");
            }
            if (null != retMap.get("unDealOldHsms")) {
                communication.driverIndex = 0; // 如果不重新置位为0 那么获取驱动时，则不能正确获取
                unDealOldHsms = (List<HsmDriver>)retMap.get("unDealOldHsms");
                releaseDrivers(unDealOldHsms); // 释放不再使用的旧驱动
            }
            // 更新总线路数
            communication.totalLinkNum = (int)tempMap.get("totalLinkNum");
            // 对于已启动的HsmChangeThread线程，要重新置位参数
            if (null == Communication.hsmChangeThread) {
                // totalLinkNum is stored just above, so the next fingerprint uses the new count. A
                // new change thread is adopted only when none exists yet. An existing thread is
                // given the new map and, when isUseMaster is false, the host string, matching how
                // buildClusterDrivers configures a new one.
                Communication.hsmChangeThread = (HsmChangeThread)clusterMap.get("dealAddOrDelHsmThread");
            } else {
                Communication.hsmChangeThread.setConfig(tempMap);
                if (!getNewClusterStatus) {
                    Communication.hsmChangeThread.setMasterHosts(hosts);
                }
            }
            // The library-wide flag is set after a rebuild and is not cleared anywhere in this
            // class.
            TACryptConst.IS_ALI_BASLIB_VERSION = true;
        }
    }

    /**
     * EKMS HP path. It reuses the EKMS map that updatePool already loaded, updates the pools from
     * it, and then publishes one argument map per driver in Communication.arguments, setting
     * TACryptConst.IS_EKMS_HP_VERSION at the end. The argument list is rebuilt on each call and
     * replaces the previous list as a whole.
     */
    private static synchronized void applyHostArguments(Communication communication, Configuration conf, String hsmModel,
        String keyPassword, Map<String, Object> init) throws TAException, ConfigurationException {
        // Read up front so the monitor keys are copied below only when monitoring is on in this
        // configuration; monitorArgument is non-null exactly then.
        boolean isMonitor = (boolean)init.get("IS_START_MONITOR");
        List<Map<String, Object>> arguments = new ArrayList<>();
        boolean isNewGroupName = (boolean)init.get("IS_USE_GROUP_NAME");
        List<HsmDriver> allHsms = null;
        if (isNewGroupName) {
            // useGroupName is switched on here but never switched off by this method.
            communication.useGroupName = isNewGroupName;
            Map<String, DriverGroup> groupHsms = (Map<String, DriverGroup>)init.get("groupHsms");
            updateGroupPools(communication, init, groupHsms);
            allHsms = new ArrayList<>();
            // Expects groups keyed MASTER and STANDBY, the keys loadHsmConfig creates when
            // workType is 1. The driver arrays of both groups are concatenated, master drivers
            // first, so arguments are built for every configured driver.
            allHsms.addAll(Arrays.asList(groupHsms.get("MASTER").getDrivers()));
            allHsms.addAll(Arrays.asList(groupHsms.get("STANDBY").getDrivers()));
        } else {
            // Flat mode runs the same merge and release steps as the HOST path of updatePool.
            // allHsms keeps the newly loaded drivers, not the merged array, as the source of the
            // arguments.
            allHsms = (List<HsmDriver>)init.get("allHsms");
            Map<String, Object> maps = mergeHsmDrivers(communication, communication.hsmDrivers, init,
                (ArrayList<HsmDriver>)allHsms);

            HsmDriver[] result = (HsmDriver[])maps.get("result");
            if (null != result) {// 解析配置文件，再次获取到的更新好的HSM
                communication.hsmDrivers = result;
                Logger.appendWarn("The updated result hsm info is [" + Arrays.toString(communication.hsmDrivers) + "].");
                Logger.appendDebug("The updated result hsm info is [" + Arrays.toString(communication.hsmDrivers) + "].");
                Logger.appendError("The updated result hsm info is [" + Arrays.toString(communication.hsmDrivers) + "].");
            }
            if (null != maps.get("unDealOldHsms")) {
                communication.driverIndex = 0; // 如果不重新置位为0 那么获取驱动时，则不能正确获取
                List<HsmDriver> unDealOldHsms = (List<HsmDriver>)maps.get("unDealOldHsms");
                releaseDrivers(unDealOldHsms); // 释放不再使用的旧驱动
            }
        }
        // Per-driver values come from the loaded driver, while TLS and GM certificate settings,
        // keystore paths and global switches come from the loaded map, so every entry carries the
        // same global part.
        for (HsmDriver hsm : allHsms) {
            Map<String, Object> argMap = new HashMap<>();
            argMap.put("encodeType", hsm.encodeType);
            argMap.put("hsmNo", hsm.hsmNo);
            argMap.put("msgHead", hsm.msgHead);
            argMap.put("msgHeadLength", hsm.msgHeadLength);
            argMap.put("msgTail", hsm.msgTail);
            argMap.put("msgTailLength", hsm.msgTailLength);
            argMap.put("host", hsm.getHost());
            argMap.put("port", hsm.port);

            argMap.put("hsmModel", hsm.deviceType);
            argMap.put("ifHeart", hsm.heartbeatEnabled);
            argMap.put("socketProtocol", hsm.socketProtocol);
            argMap.put("cipherSuites", hsm.cipherSuites);
            argMap.put("connTimeout", hsm.connTimeout);
            argMap.put("readTimeout", hsm.readTimeout);
            argMap.put("ifStaticLinkNum", hsm.staticLinkNum);
            argMap.put("argKeyManagers", hsm.keyManagers);
            argMap.put("argTrustManagers", hsm.trustManagers);
            argMap.put("initType", hsm.initType);
            argMap.put("sysname", hsm.signAppName);
            argMap.put("signkey", hsm.signSignKey);
            // appId is omitted while TACryptConst.IS_TENG_XUN_CLOUD_KMS is set; the loader does
            // not read it in that case either.
            if (!TACryptConst.IS_TENG_XUN_CLOUD_KMS) {
                argMap.put("appId", hsm.kmsAppId);
            }
            argMap.put("ak", hsm.kmsAk);
            argMap.put("sk", hsm.kmsSk);
            argMap.put("validateType", hsm.kmsValidateType);
            argMap.put("hmacAlgorithm", hsm.kmsHmacAlgorithm);
            argMap.put("gmtlsSignPfxPath", init.get("gmtlsSignPfxPath"));
            argMap.put("gmtlsEncPfxPwd", init.get("gmtlsEncPfxPwd"));
            argMap.put("gmtlsEncPfxPath", init.get("gmtlsEncPfxPath"));
            argMap.put("gmtlsSignPfxPwd", init.get("gmtlsSignPfxPwd"));
            argMap.put("gmtlsCACertPath", init.get("gmtlsCACertPath"));
            argMap.put("linkNum", hsm.linkNum);
            argMap.put("maxParallel", hsm.maxParallel);
            argMap.put("idleTime", hsm.idleTime);
            // Logger settings are read from the LOGGER section of the new configuration and
            // default to an empty value when absent.
            argMap.put("logsw", conf.getValue("LOGGER", "logsw", ""));
            argMap.put("logPath", conf.getValue("LOGGER", "logPath", ""));

            argMap.put("keystorefile", init.get("keystorefile"));
            argMap.put("rootCert", init.get("rootCert"));
            argMap.put("crl", init.get("crl"));

            argMap.put("retryTime", init.get("retryTime"));
            argMap.put("heartBeatInterval", init.get("heartBeatInterval"));
            argMap.put("ifSocketShared", init.get("ifSocketShared"));
            argMap.put("charset", init.get("charset"));
            argMap.put("isUseSecurityRandom", init.get("isUseSecurityRandom"));
            argMap.put("isUploadClientIP", init.get("isUploadClientIP"));
            argMap.put("workType", init.get("workType"));
            argMap.put("heartBeatTimeout", init.get("heartBeatTimeout"));
            argMap.put("hostType", init.get("hostType"));
            if (isMonitor) {
                // This map holds the values loadHsmConfig derived, so monitorReportingCycle and
                // monitorTimeout are already in milliseconds; for example, a 5 minute cycle is
                // 300000.
                Map<String, Object> monitorArgument = (Map)init.get("monitorArgument");
                argMap.put("ifMonitor", monitorArgument.get("ifMonitor"));// boolean
                argMap.put("monitorReportingCycle", monitorArgument.get("monitorReportingCycle"));
                argMap.put("monitorTimeout", monitorArgument.get("monitorTimeout"));
                argMap.put("monitorHost", monitorArgument.get("monitorHost"));
                argMap.put("monitorPort", monitorArgument.get("monitorPort"));
                argMap.put("monitorAppId", monitorArgument.get("monitorAppId"));
                argMap.put("monitorAK", monitorArgument.get("monitorAK"));
                argMap.put("monitorSK", monitorArgument.get("monitorSK"));
                argMap.put("monitorSignAlgorithm", monitorArgument.get("monitorSignAlgorithm"));
                argMap.put("monitorSocketProtocol", monitorArgument.get("monitorSocketProtocol"));
            }
            argMap.put("hsmType", init.get("hsmType"));
            argMap.put("fipsUserId", hsm.fipsUserId);
            argMap.put("fipsPinPwd", hsm.fipsPinPwd);
            arguments.add(argMap);
        }
        // The flag is set only after the list is complete, and the list replaces
        // Communication.arguments in one assignment.
        TACryptConst.IS_EKMS_HP_VERSION = true;
        Communication.arguments = arguments;
    }

    /**
     * 合并HSM 通过对比两个HSM中所有驱动找出待添加的和待删除的HSM
     *
     * @param communication {@link Communication}
     * @param oldHsms 原始的HsmDriver
     * @param tempMap 获取的最新配置
     * @param newMap 最新配置中的所有HSM驱动
     * @return 返回合并后所有驱动
     * @throws TAException
     */
    public static Map<String, Object> mergeHsmDrivers(Communication communication, HsmDriver[] oldHsms,
        Map<String, Object> tempMap, ArrayList<HsmDriver> newMap) throws TAException {
        // Merges a new driver list into an old array. Returns a map with result, the array to use
        // from now on, and unDealOldHsms, the old drivers to release. When newMap is empty the map
        // stays empty and nothing in communication changes. oldHsms must hold at least one driver,
        // because its first element is read. Matching is by hsmKey, so drivers that differ only in
        // timeouts, link counts or pool sizes count as the same device and are retuned in place
        // instead of replaced.
        Map<String, Object> retMap = new HashMap<String, Object>();
        if (newMap.size() > 0) {
            ArrayList<HsmDriver> dHsms = new ArrayList<HsmDriver>();// del HSM
            ArrayList<HsmDriver> aHsm = new ArrayList<HsmDriver>();// add HSM
            Map<String, Object> rebuildMap;
            // The protocol is compared only between the first old driver and the first new driver.
            // An equal protocol lets drivers be reused; a different one replaces them all.
            if (oldHsms[0].socketProtocol.equals(newMap.get(0).socketProtocol)) {
                // 通信协议相同时，比较新旧HSM的差异
                Map<String, Integer> oldHsmKeys = countHsmKeys(oldHsms, null);
                Map<String, Integer> newHsmKeys = countHsmKeys(null, newMap);
                // With the counts above, diffHsmDrivers returns C as added and the second A of the
                // old array, index 1, as deleted.
                Map<String, ArrayList<HsmDriver>> retDelOrAddHsms = diffHsmDrivers(newMap, oldHsms, oldHsmKeys,
                    newHsmKeys);
                dHsms.addAll(retDelOrAddHsms.get("del"));
                aHsm.addAll(retDelOrAddHsms.get("add"));
                // 重新赋值 并测试连通性
                HsmDriver[] addHsms = new HsmDriver[aHsm.size()];
                // Added drivers are connected before any old driver is changed. With initType 0 a
                // failure finalizes the added drivers assigned so far and rethrows, leaving the
                // old array as it was; with initType 1 the failed driver stays in the list.
                for (int index = 0; index < aHsm.size(); index++) {
                    try {
                        addHsms[index] = aHsm.get(index);
                        addHsms[index].reconnect();
                    } catch (Exception e) {
                        if (0 == addHsms[index].initType) {
                            for (HsmDriver driver : addHsms) {
                                if (null != driver) {
                                    driver.finalize();
                                }
                            }
                            throw e;
                        }
                    }
                }
                // 每个旧驱动对应的新连接参数：连接数-连接超时-读超时-编号-最大并行数-空闲时间
                List<String> apilinkList = new ArrayList<String>(Collections.nCopies(oldHsms.length, ""));
                // Every slot must be filled by one of the two passes below, because
                // exchangeLinkNumAndTimeout parses each slot's first field as a number and fails
                // otherwise. dKeys and aKeys count slots already given per key, cList holds old
                // hsmNos that already have a slot, and aList holds the hsmNos of their matched
                // partners.
                List<String> dKeys = new ArrayList<String>();
                List<String> aKeys = new ArrayList<String>();
                List<String> cList = new ArrayList<String>();
                List<String> aList = new ArrayList<String>();
                // First pass, from the last old driver backwards. An old driver with the same host
                // as a deleted driver gets link count 0, using the deleted driver's timeouts and
                // number. When a key occurs a different number of times in old and new, at most as
                // many slots as the count difference are zeroed, tracked in dKeys. In the example,
                // index 1 is zeroed and index 0 is not, because the difference of 1 is already
                // used up.
                for (int i = oldHsms.length - 1; i >= 0; i--) {
                    for (int j = dHsms.size() - 1; j >= 0; j--) {
                        if (oldHsms[i].getHost().equals(dHsms.get(j).getHost())) {
                            if (null != newHsmKeys.get(hsmKey(dHsms.get(j))) && null != oldHsmKeys.get(hsmKey(oldHsms[i]))
                                && oldHsmKeys.get(hsmKey(oldHsms[i])).intValue() != newHsmKeys
                                    .get(hsmKey(dHsms.get(j))).intValue()) {
                                Integer oldHsmKey = oldHsmKeys.get(hsmKey(oldHsms[i]));
                                Integer newHsmKey = newHsmKeys.get(hsmKey(oldHsms[i]));
                                if (Math.abs((oldHsmKey == null ? 0 : oldHsmKey.intValue())
                                    - (newHsmKey == null ? 0 : newHsmKey.intValue()))
                                    > countItem(dKeys, hsmKey(dHsms.get(j))) && !cList.contains(oldHsms[i].hsmNo)
                                    && !aList.contains(dHsms.get(j).hsmNo)) {
                                    dKeys.add(hsmKey(dHsms.get(j)));
                                    apilinkList.set(i, ("0-" + dHsms.get(j).connTimeout + "-" + dHsms.get(j).readTimeout
                                        + "-" + dHsms.get(j).hsmNo + "-" + dHsms.get(j).maxParallel + "-"
                                        + dHsms.get(j).idleTime));
                                    cList.add(oldHsms[i].hsmNo);
                                    aList.add(dHsms.get(j).hsmNo);
                                }
                            } else if (hsmKey(oldHsms[i]).equals(hsmKey(dHsms.get(j)))
                                && !cList.contains(oldHsms[i].hsmNo) && !aList.contains(dHsms.get(j).hsmNo)) {
                                // This branch is reached mainly for keys missing from the new
                                // configuration, where newHsmKeys has no count. An old driver
                                // whose key equals the deleted driver's key gets a 0 slot, once
                                // per hsmNo.
                                apilinkList.set(i, ("0-" + dHsms.get(j).connTimeout + "-" + dHsms.get(j).readTimeout
                                    + "-" + dHsms.get(j).hsmNo + "-" + dHsms.get(j).maxParallel + "-"
                                    + dHsms.get(j).idleTime));
                                cList.add(oldHsms[i].hsmNo);
                                aList.add(dHsms.get(j).hsmNo);
                            }
                        }
                    }
                }

                // Second pass over the new drivers, from the first old driver forwards, with cList
                // and aList cleared. An old driver sharing a host with a new driver takes the new
                // driver's link count, timeouts and number, within the same per-key limit, now
                // tracked in aKeys. A slot set here overwrites one zeroed in the first pass.
                cList.clear();
                aList.clear();
                for (int i = 0; i < oldHsms.length; i++) {
                    for (HsmDriver driver : newMap) {
                        if (oldHsms[i].getHost().equals(driver.getHost())) {
                            if (null != oldHsmKeys.get(hsmKey(oldHsms[i])) && null != newHsmKeys.get(hsmKey(driver))
                                && oldHsmKeys.get(hsmKey(oldHsms[i])).intValue() != newHsmKeys.get(hsmKey(driver))
                                    .intValue()) {
                                Integer oldHsmKey = oldHsmKeys.get(hsmKey(oldHsms[i]));
                                Integer newHsmKey = newHsmKeys.get(hsmKey(oldHsms[i]));
                                // In the example, old index 0 (A) takes the new A's values,
                                // because the count difference of 1 exceeds aKeys' 0. Old index 1
                                // then fails the test, 1 not being above 1, and keeps its zero
                                // slot.
                                if (Math.abs((oldHsmKey == null ? 0 : oldHsmKey.intValue())
                                    - (newHsmKey == null ? 0 : newHsmKey.intValue())) > countItem(aKeys, hsmKey(driver))
                                    && !cList.contains(oldHsms[i].hsmNo) && !aList.contains(driver.hsmNo)) {
                                    aKeys.add(hsmKey(driver));
                                    apilinkList.set(i, (driver.linkNum + "-" + driver.connTimeout + "-"
                                        + driver.readTimeout + "-" + driver.hsmNo + "-" + driver.maxParallel + "-"
                                        + driver.idleTime));
                                    cList.add(oldHsms[i].hsmNo);
                                    aList.add(driver.hsmNo);
                                }
                                // Once the counts differ for this pair, the equal-key branch below
                                // is skipped, so duplicated keys are assigned only through the
                                // limited branch above.
                                continue;
                            }
                            // With equal counts, each old driver whose key matches a new driver
                            // takes that driver's values. For example, old index 2 (B) takes the
                            // new B's number, and exchangeLinkNumAndTimeout renames it, say from
                            // 3_1 to 2_1.
                            if (hsmKey(oldHsms[i]).equals(hsmKey(driver)) && !cList.contains(oldHsms[i].hsmNo)
                                && !aList.contains(driver.hsmNo)) {
                                apilinkList.set(i, (driver.linkNum + "-" + driver.connTimeout + "-"
                                    + driver.readTimeout + "-" + driver.hsmNo + "-" + driver.maxParallel + "-"
                                    + driver.idleTime));
                                cList.add(oldHsms[i].hsmNo);
                                aList.add(driver.hsmNo);
                            }
                        }
                    }
                }
                // Applies the slots and appends the connected new drivers. In the example the
                // result is old 0, old 2 and new C, and old 1 goes to unDealOldHsms.
                rebuildMap = rebuildDrivers(oldHsms, tempMap, addHsms, apilinkList);
            } else {
                // 通信协议不同时，旧HSM全部删除，新HSM全部新增
                aHsm.addAll(newMap);
                // With a different protocol, every old driver is deleted and every new driver
                // added, so no connection is reused.
                for (HsmDriver driver : oldHsms) {
                    dHsms.add(driver);
                }
                // The same connection and initType rule applies as in the branch above.
                HsmDriver[] addHsms = new HsmDriver[aHsm.size()];
                for (int index = 0; index < aHsm.size(); index++) {
                    try {
                        addHsms[index] = aHsm.get(index);
                        addHsms[index].reconnect();
                    } catch (Exception e) {
                        if (0 == addHsms[index].initType) {
                            for (HsmDriver driver : addHsms) {
                                if (null != driver) {
                                    driver.finalize();
                                }
                            }
                            throw e;
                        }
                    }
                }
                List<String> apilinkList = new ArrayList<String>(Collections.nCopies(oldHsms.length, ""));
                // dHsms holds oldHsms in the same order, so slot i gets link count 0 for
                // oldHsms[i] and every old driver ends up in unDealOldHsms.
                for (int i = dHsms.size() - 1; i >= 0; i--) {
                    apilinkList.set(i, ("0-" + dHsms.get(i).connTimeout + "-" + dHsms.get(i).readTimeout + "-"
                        + dHsms.get(i).hsmNo + "-" + dHsms.get(i).maxParallel + "-" + dHsms.get(i).idleTime));
                }
                rebuildMap = rebuildDrivers(oldHsms, tempMap, addHsms, apilinkList);
            }
            // From here on, communication settings are replaced from tempMap. Every key read below
            // must be present, because the casts unbox the values; loadHsmConfig supplies all of
            // them.
            retMap.put("result", rebuildMap.get("result"));
            retMap.put("unDealOldHsms", rebuildMap.get("unDealOldHsms"));
            communication.conf = (Configuration)tempMap.get("conf");
            communication.weightRandom = (WeightRandom)tempMap.get("weightRandom");
            communication.weightRandomNormal = (WeightRandom)tempMap.get("weightRandomNormal");
            communication.jksKeyStore = (KeyStore)tempMap.get("JKSKeyStore");
            communication.kmf = (KeyManagerFactory)tempMap.get("kmf");

            // workType cannot differ on updatePool's paths, which refuse such a change before
            // merging.
            communication.workType = (int)tempMap.get("workType");
            communication.initType = (int)tempMap.get("initType");

            communication.retryTime = (int)tempMap.get("retryTime");
            communication.retryCount = (int)tempMap.get("retryCount");
            communication.ifParseDns = (boolean)tempMap.get("ifParseDns");
            communication.ifReturnRetryMsg = (boolean)tempMap.get("ifReturnRetryMsg");
            communication.ifSocketShared = (boolean)tempMap.get("ifSocketShared");
            // These are static fields, so the new charset, random and client-IP switches apply to
            // the whole process, not just this instance.
            Communication.CHARSET = (String)tempMap.get("charset");
            Communication.isUseSecurityRandom = (boolean)tempMap.get("isUseSecurityRandom");
            Communication.isUploadClientIP = (boolean)tempMap.get("isUploadClientIP");
            communication.checkDnsTime = (int)tempMap.get("checkDnsTime");
            // In cluster mode updateMasterPool has already replaced these lists with node
            // addresses; ipList is what its fingerprint is built from.
            communication.dnsList = (List<String>)tempMap.get("DNS_LIST");
            communication.ipList = (List<String>)tempMap.get("IP_LIST");
            communication.fileBased = (boolean)tempMap.get("ifCheckConfigModify");
            communication.checkConfigTime = (int)tempMap.get("checkConfigTime");

            communication.heartBeatInterval = (int)tempMap.get("heartBeatInterval");
            Communication.IS_START_MONITOR = (boolean)tempMap.get("IS_START_MONITOR");
            Communication.monitorArgument = (Map<String, Object>)tempMap.get("monitorArgument");
            Communication.HSM_TYPE = (String)tempMap.get("hsmType");

            // handlerEnabled follows IS_CHECK_DNS_TIME, which loadHsmConfig sets when a configured
            // host resolved to an address that differs from its text.
            communication.handlerEnabled = (boolean)tempMap.get("IS_CHECK_DNS_TIME");
            communication.taGmJceProvider = (TaGmJceProvider)tempMap.get("taGmJceProvider");
            communication.taGmJsseProvider = (TaGmJsseProvider)tempMap.get("taGmJsseProvider");

            communication.jks = (FileInputStream)tempMap.get("jks");
            communication.keyManagers = (KeyManager[])tempMap.get("KeyManagers");
            communication.trustManagers = (TrustManager[])tempMap.get("TrustManagers");
            Communication.heartBeatTimeout = (int)tempMap.get("heartBeatTimeout");
            Communication.hostType = (int)tempMap.get("hostType");
        }
        return retMap;
    }

    /**
     * Applies the per-slot strings through exchangeLinkNumAndTimeout and pushes six global values
     * from tempMap onto each kept driver. It returns the kept drivers first, in their old order,
     * followed by addHsms. Example: three old drivers with one zero slot and one added driver give
     * an array of 2 + 1 = 3.
     */
    private static Map<String, Object> rebuildDrivers(HsmDriver[] oldHsms, Map<String, Object> tempMap,
        HsmDriver[] addHsms, List<String> apilinkList) throws TAException {
        Map<String, Object> retMap = exchangeLinkNumAndTimeout(oldHsms, apilinkList);
        HsmDriver[] result = (HsmDriver[])retMap.get("result");
        List<HsmDriver> unDealOldHsms = (List<HsmDriver>)retMap.get("unDealOldHsms");
        Map<String, Object> configMap = new HashMap<String, Object>();
        HsmDriver[] finalResult = new HsmDriver[result.length + addHsms.length];
        int d = 0;
        // Only kept drivers are updated here, and each field is written only when it differs;
        // added drivers are appended as they are.
        for (HsmDriver keptHsm : result) {
            // 需要对密码机参数进行判定 必要时需要更新对应信息
            if ((int)tempMap.get("initType") != keptHsm.initType) {
                keptHsm.initType = (int)tempMap.get("initType");
            }

            if ((int)tempMap.get("heartBeatInterval") != keptHsm.heartBeatInterval) {
                keptHsm.heartBeatInterval = (int)tempMap.get("heartBeatInterval");
            }
            if ((boolean)tempMap.get("ifSocketShared") != keptHsm.socketShared) {
                keptHsm.socketShared = (boolean)tempMap.get("ifSocketShared");
            }
            if ((boolean)tempMap.get("isUploadClientIP") != keptHsm.clientIpUpload) {
                keptHsm.clientIpUpload = (boolean)tempMap.get("isUploadClientIP");
            }
            if ((int)tempMap.get("heartBeatTimeout") != keptHsm.heartBeatTimeout) {
                keptHsm.heartBeatTimeout = (int)tempMap.get("heartBeatTimeout");
            }

            if ((int)tempMap.get("hostType") != keptHsm.hostType) {
                keptHsm.hostType = (int)tempMap.get("hostType");
            }
            finalResult[d++] = keptHsm;
        }
        for (HsmDriver tempHsm : addHsms) {
            finalResult[d++] = tempHsm;
        }
        configMap.put("result", finalResult);
        configMap.put("unDealOldHsms", unDealOldHsms);
        return configMap;
    }

    /**
     * 更新设备时，对于不能转用或不能保留的连接，需要释放掉
     *
     * @param unDealOldHsms 待释放的HSM列表
     */
    public static void releaseDrivers(List<HsmDriver> unDealOldHsms) {
        // Finalizes every driver first, then starts one OldDriverCleanThread over the same list,
        // with waitTime set to the largest readTimeout; for example, drivers with 3000 and 6000
        // give 6000. An empty list starts no thread.
        int maxReadTimeout = 0;
        if (unDealOldHsms.size() > 0) {
            for (HsmDriver unDealOldHsm : unDealOldHsms) {
                if (maxReadTimeout < unDealOldHsm.readTimeout) {
                    maxReadTimeout = unDealOldHsm.readTimeout;
                }
                unDealOldHsm.finalize();
            }
            OldDriverCleanThread oldThread = new OldDriverCleanThread();
            oldThread.drivers = unDealOldHsms;
            oldThread.waitTime = maxReadTimeout;
            oldThread.start();
        }
    }

    /**
     * 统计相同HSM的数量
     *
     * @param oldHsms 原始HSM
     * @param newHsms 新加载的HSM
     * @return 返回所有HSM的Key以及数量
     */
    public static Map<String, Integer> countHsmKeys(HsmDriver[] oldHsms, List<HsmDriver> newHsms) {
        // Counts how often each hsmKey occurs in one source: oldHsms when it is non-null,
        // otherwise newHsms. Example: drivers with keys A, A, B give A=2, B=1.
        ArrayList<String> newMap = new ArrayList<String>();
        if (null != oldHsms) {
            for (HsmDriver hsmDriver : oldHsms) {
                newMap.add(hsmKey(hsmDriver));
            }
        } else {
            for (HsmDriver hsmDriver : newHsms) {
                newMap.add(hsmKey(hsmDriver));
            }
        }
        Map<String, Integer> map = new HashMap<String, Integer>();
        for (String str : newMap) {
            if (map.get(str) == null) {
                map.put(str, 1);
            } else {
                // Removing and then putting again has the same effect as overwriting the count.
                int num = map.get(str);
                map.remove(str);
                map.put(str, num + 1);
            }
        }
        return map;
    }

    /**
     * 比较两组HSM元素的不同
     *
     * @param newHsmInfo 新加载的HSM
     * @param oldHsms 原始的HSM
     * @param oldHsmKeys 原始HSM的计数详情
     * @param newHsmKeys 新加载的HSM的计数详情
     * @return 返回新增(add)和删除(del)的HSM
     */
    public static Map<String, ArrayList<HsmDriver>> diffHsmDrivers(ArrayList<HsmDriver> newHsmInfo, HsmDriver[] oldHsms,
        Map<String, Integer> oldHsmKeys, Map<String, Integer> newHsmKeys) {
        // Finds added and deleted drivers by key and by how often each key occurs. Worked cases:
        // old keys A, A, B against new A, B, C give add = [C] and del = [the old A at index 1];
        // old A against new A, A gives add = [the new A at index 1], one copy per extra
        // occurrence.
        ArrayList<HsmDriver> add = new ArrayList<HsmDriver>();
        List<String> adds = new ArrayList<String>();

        List<String> newHosts = new ArrayList<String>();
        for (HsmDriver hsm : newHsmInfo) {
            newHosts.add(hsmKey(hsm));
        }
        List<String> oldhosts = new ArrayList<String>();
        for (HsmDriver hsm : oldHsms) {
            oldhosts.add(hsmKey(hsm));
        }
        // Walks the new list from the end. A key not seen in the old list is always added. A key
        // seen there is added only while new-minus-old occurrences exceed the copies already
        // added, so surplus copies are taken from the end of the list.
        for (int i = newHosts.size() - 1; i >= 0; i--) {
            // 新加载HSM中元素不在原始HSM中：增加的HSM
            if (!oldhosts.contains(hsmKey(newHsmInfo.get(i)))) {
                adds.add(hsmKey(newHsmInfo.get(i)));
                add.add(newHsmInfo.get(i));
            } else if (oldHsmKeys.get(hsmKey(newHsmInfo.get(i))).intValue() != newHsmKeys
                .get(hsmKey(newHsmInfo.get(i))).intValue()
                && countItem(newHosts, hsmKey(newHsmInfo.get(i))) - countItem(oldhosts, hsmKey(newHsmInfo.get(i)))
                    > countItem(adds, hsmKey(newHsmInfo.get(i)))) {
                // 新加载HSM中元素在原始HSM中，但数量增加
                adds.add(hsmKey(newHsmInfo.get(i)));
                add.add(newHsmInfo.get(i));
            }
        }

        ArrayList<HsmDriver> del = new ArrayList<HsmDriver>();
        List<String> dels = new ArrayList<String>();
        // Walks the old list from the end. A key absent from the new list is always deleted. When
        // counts differ, copies are deleted while the count difference exceeds copies already
        // deleted plus copies added for that key; for example, old A, A against new A deletes only
        // the later A. Counting added copies keeps a key that grew from also being deleted.
        for (int i = oldhosts.size() - 1; i >= 0; i--) {
            if (!newHosts.contains(hsmKey(oldHsms[i]))) {
                dels.add(hsmKey(oldHsms[i]));
                del.add(oldHsms[i]);
            } else if (oldHsmKeys.get(hsmKey(oldHsms[i])).intValue() != newHsmKeys.get(hsmKey(oldHsms[i]))
                .intValue()) {
                Integer oldHsmKey = oldHsmKeys.get(hsmKey(oldHsms[i]));
                Integer newHsmKey = newHsmKeys.get(hsmKey(oldHsms[i]));
                if (Math.abs((oldHsmKey == null ? 0 : oldHsmKey.intValue())
                    - (newHsmKey == null ? 0 : newHsmKey.intValue()))
                    > countItem(dels, hsmKey(oldHsms[i])) + countItem(adds, hsmKey(oldHsms[i]))) {
                    dels.add(hsmKey(oldHsms[i]));
                    del.add(oldHsms[i]);
                }
            }
        }
        Map<String, ArrayList<HsmDriver>> retMap = new HashMap<String, ArrayList<HsmDriver>>();
        retMap.put("add", add);
        retMap.put("del", del);
        return retMap;
    }

    /**
     * Builds the identity used for matching. It combines the normalized model, groupName, host,
     * port, head and tail lengths, head and tail bytes as hex, and the credentials of the model
     * family: FIPS user and PIN for SJJ1507, sign name and key for SRJ1933, KMS credentials for
     * KMS and for names containing TASKMS or MMPT, and none for SJJ1310. Timeouts and link counts
     * are left out. The parts are sorted, so tokens M, null, h, 8018, 0, 0 give [0, 0, 8018, M, h,
     * null].
     */
    private static String hsmKey(HsmDriver hsm) {
        StringBuffer lists = new StringBuffer();
        lists.append(Communication.normalizeModel(hsm.deviceType)).append("-").append(hsm.groupName).append("-")
            .append(hsm.getHost()).append("-").append(hsm.port);
        lists.append("-").append(hsm.msgHeadLength).append("-").append(hsm.msgTailLength);
        if (null != hsm.msgHead) {
            lists.append("-").append(Forms.byteToHexString(hsm.msgHead));
        }
        if (null != hsm.msgTail) {
            lists.append("-").append(Forms.byteToHexString(hsm.msgTail));
        }
        if (!TACryptConst.HsmModelType.SJJ1310.name().equals(Communication.normalizeModel(hsm.deviceType))) {
            if (TACryptConst.HsmModelType.SJJ1507.name().equals(Communication.normalizeModel(hsm.deviceType))) {
                lists.append("-").append(hsm.fipsUserId).append("-").append(hsm.fipsPinPwd);
            } else if (TACryptConst.HsmModelType.SRJ1933.name().equals(Communication.normalizeModel(hsm.deviceType))) {
                lists.append("-").append(hsm.signAppName).append("-").append(hsm.signSignKey);
            } else if (TACryptConst.HsmModelType.KMS.name().equals(Communication.normalizeModel(hsm.deviceType))) {
                lists.append("-").append(hsm.kmsAppId).append("-").append(hsm.kmsAk).append("-").append(hsm.kmsSk)
                    .append("-").append(hsm.kmsHmacAlgorithm);
            } else if (Communication.normalizeModel(hsm.deviceType).toLowerCase()
                .contains(TACryptConst.HsmModelType.TASKMS.name().toLowerCase())) {
                lists.append("-").append(hsm.kmsAk).append("-").append(hsm.kmsSk).append("-")
                    .append(hsm.kmsHmacAlgorithm);
            } else if (Communication.normalizeModel(hsm.deviceType).toLowerCase()
                .contains(TACryptConst.HsmModelType.MMPT.name().toLowerCase())) {
                lists.append("-").append(hsm.kmsAppId).append("-").append(hsm.kmsAk).append("-").append(hsm.kmsSk)
                    .append("-").append(hsm.kmsHmacAlgorithm);
            }
        }
        // Any '-' inside a value, such as in a host name, also splits that value into separate
        // tokens before sorting.
        String[] keys = lists.toString().split("-");
        List<String> sortedKeys = new ArrayList<String>();
        for (String key : keys) {
            sortedKeys.add(key);
        }
        Collections.sort(sortedKeys);
        return sortedKeys.toString();
    }

    /**
     * 获取指定元素数量
     *
     * @param newHsmInfo 指定元素列表
     * @param item 元素的key值
     * @return 元素在列表中出现的次数
     */
    public static int countItem(List<String> newHsmInfo, String item) {
        // Counts occurrences of item by tallying the whole list, and returns 0 when it is absent;
        // for example, [A, B, A] and A give 2.
        Map<String, Integer> map = new HashMap<String, Integer>();
        for (String str : newHsmInfo) {
            if (map.get(str) == null) {
                map.put(str, 1);
            } else {
                int num = map.get(str);
                map.remove(str);
                map.put(str, num + 1);
            }
        }
        return null == map.get(item) ? 0 : map.get(item);
    }

    /**
     * 更新连接参数
     *
     * @param newHsmInfo 待更新的HSM
     * @param apilinkList 每个HSM对应的新连接参数
     * @return
     * @throws TAException
     */
    public static Map<String, Object> exchangeLinkNumAndTimeout(HsmDriver[] newHsmInfo, List<String> apilinkList)
        throws TAException {
        // Applies one parameter string to the driver at the same index. A positive first field
        // keeps the driver and updates its number, timeouts and pool size; zero moves it to
        // unDealOldHsms. Returns result, the kept drivers in their original order, and the dropped
        // list. The list and the array are paired by index, so their sizes must match whenever the
        // list is not empty. Any failure, including a field that is not a number, is wrapped in a
        // TAException.
        try {
            List<HsmDriver> unDealOldHsms = new ArrayList<HsmDriver>();
            int oldLinkNum;
            String update;
            // A null array counts as zero drivers.
            int newHsmLength = (null == newHsmInfo ? 0 : newHsmInfo.length);
            if (apilinkList.size() > 0 && newHsmLength != apilinkList.size()) {
                Logger.appendError("The number of connections passed in is not equal to the number of encrypted machines. Please pass in the same number of connections as the number of encrypted machines.");
                throw new TAException("The number of connections passed in is not equal to the number of encrypted machines. Please pass in the same number of connections as the number of encrypted machines.");
            }
            // Counts zero slots to size the kept array; for example, slots starting 5, 0 and 3
            // give sub = 1 and two kept drivers.
            int sub = 0;
            for (String apiLinksingle : apilinkList) {
                int newLinkNum = Integer.parseInt(apiLinksingle.split("-")[0]);
                if (newLinkNum == 0) {
                    sub++;
                }
            }

            HsmDriver[] finalHsms = new HsmDriver[newHsmLength - sub];
            int k = 0;
            for (int i = 0; i < newHsmLength; i++) {
                Integer newLinkNum = Integer.parseInt(apilinkList.get(i).split("-")[0]);
                if (newLinkNum > 0) {
                    Integer connTimeout = Integer.parseInt(apilinkList.get(i).split("-")[1]);
                    Integer readTimeout = Integer.parseInt(apilinkList.get(i).split("-")[2]);
                    // Field 3 is the hsmNo the driver carries from now on, possibly the number of
                    // its new-configuration counterpart; the monitor thread name is rebuilt from
                    // it.
                    String hsmNo = apilinkList.get(i).split("-")[3];
                    newHsmInfo[i].hsmNo = hsmNo;
                    // 修改监控名字
                    newHsmInfo[i].monitorThread.setName("monitorThread-" + newHsmInfo[i].deviceType + "-" + hsmNo);

                    // Compares ints with unboxed Integers. On a change the driver stores both
                    // timeouts, and each pooled socket gets the new read timeout through
                    // setSoTimeout, so open connections use it too.
                    if (newHsmInfo[i].connTimeout != connTimeout || newHsmInfo[i].readTimeout != readTimeout) {
                        int connTimeoutTemp = newHsmInfo[i].connTimeout;
                        int readTimeoutTemp = newHsmInfo[i].readTimeout;
                        newHsmInfo[i].setTimeouts(connTimeout, readTimeout);
                        if (null != newHsmInfo[i].socketPool && newHsmInfo[i].socketPool.size() > 0) {
                            for (TSocket s : newHsmInfo[i].socketPool) {
                                s.rawSocket.setSoTimeout(readTimeout);
                            }
                        }
                        Logger.appendError("Update device[" + newHsmInfo[i].getHost() + "]timeout. Old connTimeout is["
                            + connTimeoutTemp + "], Old readTimeout is[" + readTimeoutTemp + "], and new [connTimeout] is["
                            + connTimeout + "],new [readTimeout] is[" + readTimeout + "].");
                        Logger.appendWarn("Update device[" + newHsmInfo[i].getHost() + "]timeout. Old connTimeout is["
                            + connTimeoutTemp + "], Old readTimeout is[" + readTimeoutTemp + "], and new [connTimeout] is["
                            + connTimeout + "],new [readTimeout] is[" + readTimeout + "].");
                        Logger.appendDebug("Update device[" + newHsmInfo[i].getHost() + "]timeout. Old connTimeout is["
                            + connTimeoutTemp + "], Old readTimeout is[" + readTimeoutTemp + "], and new [connTimeout] is["
                            + connTimeout + "],new [readTimeout] is[" + readTimeout + "].");
                    }

                    // 重新赋值finalHsms
                    finalHsms[k++] = newHsmInfo[i];
                    // Pool size, maxParallel and idleTime are applied only when the link count
                    // changes; a change to maxParallel or idleTime alone, with an equal count,
                    // leaves the pool as it is.
                    if (newHsmInfo[i].linkNum == newLinkNum) {
                        Logger.appendError("The number of new and old connections[" + newHsmInfo[i].getHost()
                            + "] is equal[" + newLinkNum + "]and does not need to be modified.");
                        Logger.appendWarn("The number of new and old connections[" + newHsmInfo[i].getHost()
                            + "] is equal[" + newLinkNum + "]and does not need to be modified.");
                        Logger.appendDebug("The number of new and old connections[" + newHsmInfo[i].getHost()
                            + "] is equal[" + newLinkNum + "]and does not need to be modified.");
                    } else {
                        oldLinkNum = newHsmInfo[i].linkNum;
                        update = "";
                        // update only labels the log line; updatePoolConfig is what resizes the
                        // pool.
                        if (newHsmInfo[i].linkNum < newLinkNum) {
                            update = "add";
                        } else if (newHsmInfo[i].linkNum > newLinkNum) {
                            update = "delete";
                        }
                        // Fields 4 and 5 are maxParallel and idleTime; the socket pool and the
                        // driver both get the same three values.
                        Integer maxParallel = Integer.parseInt(apilinkList.get(i).split("-")[4]);
                        Integer idleTime = Integer.parseInt(apilinkList.get(i).split("-")[5]);
                        newHsmInfo[i].socketPool.updatePoolConfig(newLinkNum, maxParallel, idleTime);
                        newHsmInfo[i].setPoolConfig(newLinkNum, maxParallel, idleTime);
                        Logger.appendError("About to " + update + " the connection[" + newHsmInfo[i].getHost()
                            + "]. The number of old connections is[" + oldLinkNum + "], and the number of new connections is["
                            + newLinkNum + "].");
                        Logger.appendWarn("About to " + update + " the connection[" + newHsmInfo[i].getHost()
                            + "]. The number of old connections is[" + oldLinkNum + "], and the number of new connections is["
                            + newLinkNum + "].");
                        Logger.appendDebug("About to " + update + " the connection[" + newHsmInfo[i].getHost()
                            + "]. The number of old connections is[" + oldLinkNum + "], and the number of new connections is["
                            + newLinkNum + "].");
                    }
                } else if (newLinkNum == 0) {
                    // A zero link count takes the driver out of the active set. Its monitor thread
                    // is renamed with an old- prefix and a -delete suffix, and the driver is
                    // returned for releaseDrivers.
                    oldLinkNum = newHsmInfo[i].linkNum;
                    String host = newHsmInfo[i].getHost();
                    // 修改监控线程名，标记为待删除
                    newHsmInfo[i].monitorThread.setName("old-" + newHsmInfo[i].monitorThread.getName() + "-delete");
                    unDealOldHsms.add(newHsmInfo[i]);
                    Logger.appendError("About to delete all the connection[" + host + "]. The number of old connections is["
                        + oldLinkNum + "], and the number of new connections is[" + newLinkNum + "].");
                    Logger.appendWarn("About to delete all the connection[" + host + "]. The number of old connections is["
                        + oldLinkNum + "], and the number of new connections is[" + newLinkNum + "].");
                    Logger.appendDebug("About to delete all the connection[" + host + "]. The number of old connections is["
                        + oldLinkNum + "], and the number of new connections is[" + newLinkNum + "].");
                }
            }
            Map<String, Object> retMap = new HashMap<String, Object>();
            retMap.put("result", finalHsms);
            retMap.put("unDealOldHsms", unDealOldHsms);
            return retMap;
        } catch (Exception e) {
            // Every exception, including the size mismatch above, is logged and wrapped once more
            // here.
            Logger.appendError(e, "exchangeLinkNumAndTimeout failed, caused by[" + e.getMessage() + "].");
            throw new TAException(e, "exchangeLinkNumAndTimeout failed, caused by[" + e.getMessage() + "].");
        }
    }

    /**
     * 集群驱动构建
     *
     * @param masterConf MASTER模式参数
     * @param hosts 集群主机信息
     * @param isParseDns 为false时为检测线程设置主机信息
     * @param masterNodes 集群信息列表
     * @param ifStartDealAddOrDelHsmThreadFlag 是否创建HSM变化检测线程
     * @return
     * @throws TAException
     */
    public static Map<String, Object> buildClusterDrivers(Map<String, Object> masterConf, String hosts,
        boolean isParseDns, List<HsmNodeList> masterNodes, boolean ifStartDealAddOrDelHsmThreadFlag)
        throws TAException {
        // Creates one driver per cluster node that receives at least one link.
        // LinkAllocator.allocate splits totalLinkNum across the node lists: array index-1 belongs
        // to node list index, and slot nodeIndex-1 to its node. Returns allHsms, DNS_LIST and
        // IP_LIST holding the node addresses and, when requested, a configured but not yet started
        // HsmChangeThread.
        List<HsmDriver> allHsms = new ArrayList<HsmDriver>();
        Map<String, Object> retMap = new HashMap<String, Object>();
        List<String> DNS_LIST = new ArrayList<String>();
        List<String> IP_LIST = new ArrayList<String>();
        // masterConf must contain totalLinkNum, which loadHsmConfig puts only for the MASTER
        // domain.
        int totalParallel = (int)masterConf.get("totalLinkNum");
        String hsmType = (String)masterConf.get("hsmType");
        try {
            // An empty list of node lists is refused before any allocation.
            if (masterNodes.size() < 1) {
                Logger.appendError("No valid cluster information was obtained.");
                throw new TAException("No valid cluster information was obtained.");
            }

            // 获取集群信息下的所有节点的连接信息
            final Map<String, Object> hostMap = masterConf;
            long totalAllNodes = 0;
            for (HsmNodeList masterNode : masterNodes) {
                totalAllNodes += masterNode.getNodeList().size();
            }

            // 分配线路数信息
            List<long[]> linkAllocations = LinkAllocator.allocate(totalParallel, masterNodes);
            // index and nodeIndex start at 1 and also advance for nodes that get no links, so each
            // hsmNo keeps its node's position; for example, the third node of the second list is
            // 2_3.
            int index = 1;
            int nodeIndex;
            for (HsmNodeList node : masterNodes) {
                long[] subLinkNum = linkAllocations.get(index - 1);
                Logger.appendWarn("The obtained information of all HSM is <%s>, and the number of connections allocated to each HSM is <%s>", node.toString(), Arrays.toString(subLinkNum));
                Logger.appendDebug("The obtained information of all HSM is <%s>, and the number of connections allocated to each HSM is <%s>", node.toString(), Arrays.toString(subLinkNum));
                Logger.appendError("The obtained information of all HSM is <%s>, and the number of connections allocated to each HSM is <%s>", node.toString(), Arrays.toString(subLinkNum));
                nodeIndex = 1;
                for (HsmNode o : node.getNodeList()) {
                    // A node allocated 0 links gets no driver and no DNS or IP entry.
                    if ((int)subLinkNum[nodeIndex - 1] > 0) {// 每个节点分配的线路数必须大于0
                        // hostMap is the caller's masterConf itself, so these four puts change the
                        // caller's map; after the loop it holds the last node's link count, host
                        // and idle time. Each node's pool is static, with maxParallel equal to its
                        // link count.
                        hostMap.put("linkNum", (int)subLinkNum[nodeIndex - 1]);
                        hostMap.put("maxParallel", (int)subLinkNum[nodeIndex - 1]);
                        hostMap.put("idleTime", 0);
                        hostMap.put("host", o.getIp());
                        DNS_LIST.add(o.getIp());
                        IP_LIST.add(o.getIp());
                        // Every node driver is created from the same hsmModel and shares all other
                        // settings in the map.
                        HsmDriver hsm = Communication.createDriver((String)hostMap.get("hsmModel"));
                        hsm.hsmNo = index + "_" + nodeIndex;
                        // FIPS credentials are copied only in FIPS mode; they come from the first
                        // MASTER driver's values that updateMasterPool put into the map.
                        if (null != hsmType && hsmType.equals(HsmDriver.HSMTYPE.FIPS.name)) {
                            hsm.fipsUserId = (String)hostMap.get("fipsUserId");
                            hsm.fipsPinPwd = (String)hostMap.get("fipsPinPwd");
                        }
                        // 角色为1的节点不加载线路
                        if (o.getRole() == 1) {
                            // totalLinkNum is zeroed before applyConfig and the primary flag is
                            // set after it, so applyConfig sees the zero and the flag set here is
                            // the one that remains.
                            hsm.totalLinkNum = 0;
                        }
                        hsm.applyConfig(hostMap);
                        if (o.getRole() == 1) {
                            hsm.setPrimary(true);
                        } else {
                            hsm.setPrimary(false);
                        }
                        allHsms.add(hsm);

                    }
                    nodeIndex++;
                }
                index++;
            }
            // Thrown when every node was allocated 0 links.
            if (allHsms.isEmpty()) {
                Logger.appendError(ErrorCodes.FRMERR_SOCKET_NODEVICE, "Init error,no device can use.");
                throw new TAException(ErrorCodes.FRMERR_SOCKET_NODEVICE, "Init error,no device can use.");
            }
        } catch (TAException e) {
            // TAExceptions pass through unchanged.
            throw e;
        }
        if (ifStartDealAddOrDelHsmThreadFlag) {
            // 创建HSM发生变化时的检测线程
            HsmChangeThread checkHsmDriver = new HsmChangeThread();
            // The thread gets the same mutated map; the host string is set only when isParseDns is
            // false, mirroring updateMasterPool.
            checkHsmDriver.setConfig(masterConf);
            if (!isParseDns) {
                checkHsmDriver.setMasterHosts(hosts);
            }
            retMap.put("dealAddOrDelHsmThread", checkHsmDriver);
        }
        // 密码机
        retMap.put("allHsms", allHsms);

        retMap.put("DNS_LIST", DNS_LIST);
        retMap.put("IP_LIST", IP_LIST);
        return retMap;
    }

    /**
     * 读取配置文件中指定域的密码机配置并创建驱动
     *
     * @param conf {@link Configuration} 配置信息
     * @param deviceModel 设备型号
     * @param keyPassword 密钥库密码
     * @param domain 配置文件内容的Domain
     * @param listener 加权模式下的设备监听
     * @param waitingTime 等待时间
     * @return
     * @throws TAException
     * @throws ConfigurationException
     */
    public static Map<String, Object> loadHsmConfig(Configuration conf, String deviceModel, String keyPassword,
        String domain, DeviceListener listener, int waitingTime) throws TAException, ConfigurationException {

        // Reads one configuration domain and builds its drivers. HOST domains may be written as
        // HOST<k> or GROUP<k> sections, EKMS as EKMS<k>, and MASTER as a single section. GLOBAL,
        // MONITOR and TLS settings are read once, drivers are created and configured through
        // applyConfig, and everything is returned in one map whose keys the update paths and
        // mergeHsmDrivers read. Validation failures throw TAException; applyConfig failures throw
        // only when initType is not 1.
        Map<String, Object> retMap = new HashMap<String, Object>();// 最后返回参数Map
        Map<String, DriverGroup> groupHsms = new HashMap<String, DriverGroup>();
        WeightRandom weightRandomNormal = null;
        KeyStore store = null;
        KeyManagerFactory kmf = null;
        TrustManagerFactory trustManagerFactory = null;
        int checkConfigTime = 0;
        boolean IS_EKMS_HP_VERSION = false;
        // The counting pass sets this: any named GROUP section switches the whole load to group
        // mode, and workType 1 forces it on at the end.
        boolean IS_USE_GROUP_NAME = false;// 记录第一次载入的时候是否使用了组名
        Map<String, Object> monitorArgument = null;
        boolean IS_CHECK_DNS_TIME = false;
        TaGmJceProvider taGmJceProvider = null;
        TaGmJsseProvider taGmJsseProvider = null;
        FileInputStream jks = null;
        KeyManager[] KeyManagers = null;
        TrustManager[] TrustManagers = null;
        String name = "";

        // Any other value is refused before any section is read.
        int hostType = conf.getValueInt("GLOBAL", "hostType", 0);// 连接主机类型，只能为0或1
        if (hostType != 0 && hostType != 1) {
            Logger.appendError("The hostType can only be configured as 0 and 1.");
            throw new TAException("The hostType can only be configured as 0 and 1.");
        }
        // Counting pass, run only for HOST loads. k runs from 1 while HOST<k> or GROUP<k> defines
        // hsmModel; n counts such indexes and m those whose GROUP<k> has a name. The first index
        // with neither stops the scan, so HOST1 and HOST3 without HOST2 count as one. With
        // hostType 1, exactly one section and no named group are allowed; HOST1 plus HOST2 give n
        // = 2 and fail.
        if (!"EKMS".equals(domain) && !"MASTER".equals(domain)) {
            int n = 0, m = 0, k = 1;
            while (true) {
                String tempHsmModel = conf.getValue(domain + k, "hsmModel");
                String tempGroupHsmModel = conf.getValue("GROUP" + k, "hsmModel");
                if (tempHsmModel == null && tempGroupHsmModel == null) {
                    if (n == 0 && m == 0) {
                        Logger.appendError(ErrorCodes.FRMERR_SOCKET_NODEVICE, "No Device can use.");
                        throw new TAException(ErrorCodes.FRMERR_SOCKET_NODEVICE, "No Device can use.");
                    } else if (hostType == 1 && (n != 1 || m != 0)) {
                        Logger.appendError(ErrorCodes.FRMERR_CONFIG_PARAMETER,
                            "The load mode can only configure one HOST domain.");
                        throw new TAException(ErrorCodes.FRMERR_CONFIG_PARAMETER,
                            "The load mode can only configure one HOST domain.");
                    } else {
                        break;
                    }
                } else {
                    // The group name is read from GROUP<k> even when only HOST<k> exists; a
                    // missing or empty name leaves the index unnamed.
                    name = conf.getValue("GROUP" + k, "name", "");
                    if (name != null && name.length() != 0) {
                        IS_USE_GROUP_NAME = true;// 获取到可用名字 说明存在以组名
                        m++;
                    }
                    n++;
                }
                k++;
            }
        }
        // Collects each driver's number and weight; the workType 2 check at the end reads its
        // running total.
        WeightRandom weightRandom = WeightRandom.create();

        String host = null;
        String signAppName = "", signSignKey = "";
        String[] hosts = new String[] {}, ports = new String[] {};
        String appId = "", ak = "", sk = "", validateType = "", hmacAlgorithm = "";
        String GMTLS_SIGN_PFX_PATH = "";
        String GMTLS_SIGN_PFX_PWD = "";
        String GMTLS_ENC_PFX_PATH = "";
        String GMTLS_ENC_PFX_PWD = "";
        String GMTLS_CA_CERT_PATH = "";
        // Several of these variables live outside the section loop, so a section that does not set
        // one keeps the value from the previous section.
        int port = 8018;
        // 默认连接超时时间和读超时时间为6s
        int connTimeout = 6000, readTimeout = 6000;
        int totalLinkNum = 0;
        int idleTime = 0;
        boolean isPrimary = true;
        String rootCert = null, crl = null; // 根证书和证书吊销列表
        String keystorefile = null;
        String fipsUserId = "", fipsPinPwd = "";

        // Without a keystore password, no keystore or factories are created. With one, a JKS
        // keystore from the SUN provider and key and trust factories from SunJSSE are prepared for
        // the TLS branches below.
        if (null == keyPassword) {
            keyPassword = "";
        } else {
            try {
                store = KeyStore.getInstance("JKS", "SUN");
                kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm(), "SunJSSE");
                trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm(),
                    "SunJSSE");
            } catch (KeyStoreException e) {
                Logger.appendError("When keyStore.getInstance Faild.", e);
                throw new TAException("When keyStore.getInstance Faild.", e);
            } catch (NoSuchProviderException e) {
                Logger.appendError("When keyStore.getInstance get Provider Faild.", "SUN");
                throw new TAException("When keyStore.getInstance get Provider Faild.", "SUN");
            } catch (NoSuchAlgorithmException e) {
                Logger.appendError("When ManagerFactory.getInstance  DefaultAlgorithm Faild.",
                    KeyManagerFactory.getDefaultAlgorithm());
                throw new TAException("When ManagerFactory.getInstance DefaultAlgorithm Faild.",
                    KeyManagerFactory.getDefaultAlgorithm());
            }
        }
        List<HsmDriver> listTemp = new ArrayList<HsmDriver>();

        // 设备调用模式 1=主备模式 2=加权模式
        int workType = conf.getValueInt("GLOBAL", "workType", 0);

        int initType = conf.getValueInt("GLOBAL", "initType", 0); // 初始化失败类型
        if (initType != 1) { // 忽略1之外的其他数值 等价于0
            initType = 0;
        }

        // Each value becomes -1 when its key is missing. Worked cases: retryTime 3 with retryCount
        // 5 gives 0 and 5; both missing gives 6 and 0; retryTime 4 alone stays 4 with retryCount
        // -1; a configured 0 in either key is refused.
        int retryTime, retryCount;
        try {
            retryTime = conf.getValueInt("GLOBAL", "retryTime"); // 出错时重试轮循间隔
        } catch (ConfigurationException e0) {
            retryTime = -1; // -1标识没有配置这个参数
        }
        try {
            retryCount = conf.getValueInt("GLOBAL", "retryCount"); // 出错时重试轮循次数
        } catch (ConfigurationException e0) {
            retryCount = -1; // -1标识没有配置这个参数
        }
        if (retryTime > 0 && retryCount > 0) {
            retryTime = 0; // 两个参数都配置时取retryCount
        } else if (retryTime < 0 && retryCount < 0) {
            // 都没有配置的情况下
            retryTime = 6;
            retryCount = 0;
        } else if (retryTime == 0 || retryCount == 0) {
            Logger.appendError("The retryTime or retryCount configuration must be greater than 0.");
            throw new TAException("The retryTime or retryCount configuration must be greater than 0.");
        }

        // Converts seconds to milliseconds, so the default 60 becomes 60000.
        int checkDnsTime = conf.getValueInt("GLOBAL", "checkDnsTime", 60) * 1000;
        List<String> DNS_LIST = new ArrayList<String>();
        List<String> IP_LIST = new ArrayList<String>();

        // Only the exact lowercase text true enables the check; otherwise checkConfigTime stays 0.
        boolean ifCheckConfigModify = conf.getValue("GLOBAL", "ifCheckConfigModify", "false").equals("true");// 是否检查配置文件修改
        if (ifCheckConfigModify) {
            // Converts minutes to milliseconds, so the default 10 becomes 600000.
            checkConfigTime = conf.getValueInt("GLOBAL", "checkConfigTime", 10) * 60 * 1000; // 检查配置文件的周期
        }
        int heartBeatInterval = conf.getValueInt("GLOBAL", "heartBeatInterval", 1); // 心跳周期

        boolean isMonitor = conf.getValue("MONITOR", "ifMonitor", "false").equals("true"); // 是否开启监控
        if (isMonitor) {
            // The library-wide monitor flag is set when monitoring is on and left as it is
            // otherwise.
            TACryptConst.IS_START_MONITOR = isMonitor;
            monitorArgument = new HashMap<String, Object>(16);
            // monitorReportingCycle is read in minutes and monitorTimeout in seconds, so the
            // defaults 5 and 6 become 300000 and 6000 ms. monitorHost, monitorAppId, monitorAK,
            // monitorSK and monitorSignAlgorithm have no defaults.
            int monitorReportingCycle = conf.getValueInt("MONITOR", "monitorReportingCycle", 5) * 60 * 1000; // 上报监控周期
            int monitorTimeout = conf.getValueInt("MONITOR", "monitorTimeout", 6) * 1000; // 监控读超时时间
            String monitorHost = conf.getValue("MONITOR", "monitorHost"); // 监控地址
            int monitorPort = conf.getValueInt("MONITOR", "monitorPort", 8018); // 监控端口
            String monitorAppId = conf.getValue("MONITOR", "monitorAppId"); // 监控AppId
            String monitorAk = conf.getValue("MONITOR", "monitorAK"); // 监控Ak
            String monitorSk = conf.getValue("MONITOR", "monitorSK"); // 监控Sk
            String monitorSignAlgorithm = conf.getValue("MONITOR", "monitorSignAlgorithm"); // 监控签名算法
            String monitorSocketProtocol = conf.getValue("MONITOR", "monitorSocketProtocol",
                TSocket.PROTOCOL.HTTP.name); // 监控HTTP/HTTPS
            monitorArgument.put("ifMonitor", isMonitor);
            monitorArgument.put("monitorReportingCycle", monitorReportingCycle);// 上报监控周期
            monitorArgument.put("monitorTimeout", monitorTimeout);
            monitorArgument.put("monitorHost", monitorHost);
            monitorArgument.put("monitorPort", monitorPort);
            monitorArgument.put("monitorAppId", monitorAppId);
            monitorArgument.put("monitorAK", monitorAk);
            monitorArgument.put("monitorSK", monitorSk);
            monitorArgument.put("monitorSignAlgorithm", monitorSignAlgorithm);
            monitorArgument.put("monitorSocketProtocol", monitorSocketProtocol);
        }
        // Uppercased so the FIPS comparisons below match however the value is written in the file.
        String hsmType = conf.getValue("GLOBAL", "hsmType", HsmDriver.HSMTYPE.NORMAL.name).toUpperCase(); // 底层固定走哪种接口路线
        // ifParseDns and ifReturnRetryMsg need the exact lowercase text true, while
        // ifSocketShared, isUseSecurityRandom and isUploadClientIP accept any case.
        boolean ifParseDns = "true".equals(conf.getValue("GLOBAL", "ifParseDns", "true")); // 是否解析DNS
        boolean ifReturnRetryMsg = "true".equals(conf.getValue("GLOBAL", "ifReturnRetryMsg", "false")); // 是否返回切换信息
        boolean ifSocketShared = "true".equalsIgnoreCase(conf.getValue("GLOBAL", "ifSocketShared", "true")); // 是否开启socket共享模式
        String charset = conf.getValue("GLOBAL", "charset", "GBK");
        boolean isUseSecurityRandom = "true".equalsIgnoreCase(conf.getValue("GLOBAL", "isUseSecurityRandom", "true"));// 是否使用高强度随机数
        boolean isUploadClientIP = "true".equalsIgnoreCase(conf.getValue("GLOBAL", "isUploadClientIP", "false"));// 是否上报客户端IP
        int heartBeatTimeout;
        try {
            // Accepted forms are a number with ms (500ms gives 500), a number with s (3s gives
            // 3000), or bare seconds (3 gives 3000). Any other text, or a missing key, gives 0.
            String timeout = conf.getValue("GLOBAL", "heartBeatTimeout").toUpperCase();
            if (Pattern.matches("^(\\s+)?[0-9]+(\\s+)?[m,M][s,S](\\s+)?$", timeout)) {
                heartBeatTimeout = Integer.parseInt(timeout.substring(0, timeout.indexOf("MS")).trim());
            } else if (Pattern.matches("^(\\s+)?[0-9]+(\\s+)?[s,S](\\s+)?$", timeout)) {
                heartBeatTimeout = Integer.parseInt(timeout.substring(0, timeout.indexOf("S")).trim()) * 1000;
            } else if (Pattern.matches("^(\\s)?[0-9]+(\\s+)?$", timeout)) {
                heartBeatTimeout = Integer.parseInt(timeout.trim()) * 1000;
            } else {
                heartBeatTimeout = 0;
            }
        } catch (Exception e0) {
            heartBeatTimeout = 0;
        }

        String tempDomain = "";
        String hsmModel = null;
        // Runs one iteration per section index; MASTER always reads the section named MASTER and
        // stops at k = 2. Driver numbers restart per section, so linkNo is reset on each pass.
        for (int k = 1; true; ++k) {
            tempDomain = domain + k;
            if ("MASTER".equals(domain)) {
                tempDomain = "MASTER";
            }
            int linkNo = 1; // 当前配置域下的驱动序号

            try {
                // Group mode takes every key from GROUP<k>; otherwise keys come from the domain
                // section, such as HOST<k>.
                if (IS_USE_GROUP_NAME) {
                    hsmModel = conf.getValue("GROUP" + k, "hsmModel");
                } else {
                    hsmModel = conf.getValue(tempDomain, "hsmModel");
                }

                // The first index without hsmModel ends the loop.
                if (hsmModel == null) {
                    break;
                } else if ("EKMS".equals(domain) && TACryptConst.HsmModelType.KMS.name().equals(hsmModel)) {
                    // Only an EKMS section naming exactly KMS marks the HP version; other models
                    // in EKMS load as ordinary drivers.
                    IS_EKMS_HP_VERSION = true;
                } else if ("MASTER".equals(domain) && k > 1) {
                    // MASTER模式只取第一个
                    break;
                }
                // The model must normalize to a non-empty name and be contained, ignoring case, in
                // the normalized deviceModel passed by the caller; otherwise the section is
                // refused.
                String newHsmModel = Communication.normalizeModel(hsmModel);
                if (null == newHsmModel || 0 == newHsmModel.length()) {
                    if (IS_USE_GROUP_NAME) {
                        Logger.appendError("Invalid hsmModel = [" + hsmModel + "] in GROUP[%d] .", k);
                        throw new TAException("Invalid hsmModel = [" + hsmModel + "] in GROUP[%d] .", k);
                    } else {
                        Logger.appendError("Invalid hsmModel = [" + hsmModel + "] in HOST[%d] .", k);
                        throw new TAException("Invalid hsmModel = [" + hsmModel + "] in HOST[%d] .", k);
                    }
                }
                if (!Communication.normalizeModel(deviceModel).toLowerCase().contains(newHsmModel.toLowerCase())) {
                    Logger.appendError("Invalid hsmModel = [" + hsmModel + "] in HOST[%d] .", k);
                    throw new TAException("Invalid hsmModel = [" + hsmModel + "] in HOST[%d] .", k);
                }
                // Reads model-specific credentials by the raw hsmModel text; models not listed
                // read none. SHSM, SVSM, SRJ1933 and 1933 read sysname and signkey. The next group
                // of models reads fipsUserId and fipsPinPwd. KMS and MMPT read appId, ak, sk,
                // validateType and hmacAlgorithm, and TASKMS reads ak, sk and hmacAlgorithm.
                switch (hsmModel) {
                    case "SHSM":
                    case "SVSM":
                    case "SRJ1933":
                    case "1933":
                        if (IS_USE_GROUP_NAME) {
                            signAppName = conf.getValue("GROUP" + k, "sysname");
                            signSignKey = conf.getValue("GROUP" + k, "signkey");
                        } else {
                            signAppName = conf.getValue(tempDomain, "sysname");
                            signSignKey = conf.getValue(tempDomain, "signkey");
                        }
                        break;
                    case "GHSM":
                    case "GVSM":
                    case "EHSM":
                    case "EVSM":
                    case "SJJ19151":
                    case "19151":
                    case "SJJ1507":
                    case "1507":
                    case "1988":
                    case "SJJ1310":
                    case "1310":
                        if (IS_USE_GROUP_NAME) {
                            fipsUserId = conf.getValue("GROUP" + k, "fipsUserId", "");
                            fipsPinPwd = conf.getValue("GROUP" + k, "fipsPinPwd", "");
                        } else {
                            fipsUserId = conf.getValue(tempDomain, "fipsUserId", "");
                            fipsPinPwd = conf.getValue(tempDomain, "fipsPinPwd", "");
                        }
                        // In FIPS mode these models need both fipsUserId and fipsPinPwd to be
                        // non-empty.
                        if (null != hsmType && hsmType.equals(HsmDriver.HSMTYPE.FIPS.name)
                            && (null == fipsUserId || null == fipsPinPwd || 0 == fipsUserId.length()
                                || 0 == fipsPinPwd.length())) {
                            Logger.appendError("In this mode[" + hsmType
                                + "], it\u2018s necessary to configure[fipsUserId] and [fipsPinPwd].");
                            throw new TAException("In this mode[" + hsmType
                                + "], it\u2018s necessary to configure[fipsUserId] and [fipsPinPwd].");
                        }
                        break;
                    case "KMS":
                    case "MMPT":
                        if (IS_USE_GROUP_NAME) {
                            // appId is skipped while TACryptConst.IS_TENG_XUN_CLOUD_KMS is set and
                            // keeps its earlier value.
                            if (!TACryptConst.IS_TENG_XUN_CLOUD_KMS) {
                                appId = conf.getValue("GROUP" + k, "appId");
                            }
                            ak = conf.getValue("GROUP" + k, "ak");
                            sk = conf.getValue("GROUP" + k, "sk");
                            validateType = conf.getValue("GROUP" + k, "validateType"); // 验签方式
                            hmacAlgorithm = conf.getValue("GROUP" + k, "hmacAlgorithm"); // 摘要算法
                        } else {
                            if (!TACryptConst.IS_TENG_XUN_CLOUD_KMS) {
                                appId = conf.getValue(tempDomain, "appId");
                            }
                            ak = conf.getValue(tempDomain, "ak");
                            sk = conf.getValue(tempDomain, "sk");
                            validateType = conf.getValue(tempDomain, "validateType"); // 验签方式
                            hmacAlgorithm = conf.getValue(tempDomain, "hmacAlgorithm"); // 摘要算法
                        }
                        break;
                    case "TASKMS":
                        if (IS_USE_GROUP_NAME) {
                            ak = conf.getValue("GROUP" + k, "ak");
                            sk = conf.getValue("GROUP" + k, "sk");
                            hmacAlgorithm = conf.getValue("GROUP" + k, "hmacAlgorithm"); // 摘要算法
                        } else {
                            ak = conf.getValue(tempDomain, "ak");
                            sk = conf.getValue(tempDomain, "sk");
                            hmacAlgorithm = conf.getValue(tempDomain, "hmacAlgorithm"); // 摘要算法
                        }
                        break;
                    default:
                        break;
                }
            } catch (ConfigurationException e0) {
                Logger.appendError(e0, "HOST[%d] Get configuration Failed.", k);
                throw new TAException(e0, "HOST[%d] Get configuration Failed.", k);
            }
            // groupWeight defaults to 0; in workType 2 the weights of all drivers must add up to
            // 100 at the end.
            int groupWeight;
            if (IS_USE_GROUP_NAME) {
                try {
                    // Group mode allows comma-separated host and port lists paired by position.
                    // The port default is the single value 8018, so a group with two hosts and no
                    // port line fails the length check below.
                    hosts = conf.getValue("GROUP" + k, "host").split(","); // 连接host+port
                    groupWeight = conf.getValueInt("GROUP" + k, "weight", 0); // 负载均衡的weight参数
                } catch (ConfigurationException e0) {
                    Logger.appendError("Get configuration [host] Failed.");
                    throw new TAException("Get configuration [host] Failed.");
                }
                ports = conf.getValue("GROUP" + k, "port", "8018").split(","); // 连接host+port

                // Only the text true, in any case, makes a section primary.
                if (workType == 1) {// 主备模式 需要明确具体的哪台是主机 哪台是备机
                    isPrimary = conf.getValue("GROUP" + k, "isPrimary").equalsIgnoreCase("true");
                }
            } else {
                try {
                    host = conf.getValue(tempDomain, "host");
                    groupWeight = conf.getValueInt(tempDomain, "weight", 0);
                } catch (ConfigurationException e0) {
                    Logger.appendError("Get configuration [host] Failed.");
                    throw new TAException("Get configuration [host] Failed.");
                }
                // Flat mode has one host and one port per section; the port defaults to 8018.
                port = conf.getValueInt(tempDomain, "port", 8018);

                if (workType == 1) { // 主备模式 需要明确具体的哪台是主机 哪台是备机
                    isPrimary = conf.getValue(tempDomain, "isPrimary").equalsIgnoreCase("true");
                }
            }
            // timeout sets both timeouts, and then connTimeout and readTimeout each override one
            // of them. A key that raises ConfigurationException is skipped, and text in none of
            // the three forms leaves the previous value. Example: timeout 5s with readTimeout
            // 800ms gives 5000 and 800.
            String timeout;
            try {
                if (IS_USE_GROUP_NAME) {
                    timeout = conf.getValue("GROUP" + k, "timeout").toUpperCase();
                } else {
                    timeout = conf.getValue(tempDomain, "timeout").toUpperCase();
                }
                if (Pattern.matches("^(\\s+)?[0-9]+(\\s+)?[m,M][s,S](\\s+)?$", timeout)) {
                    connTimeout = readTimeout = Integer.parseInt(timeout.substring(0, timeout.indexOf("MS")).trim());
                } else if (Pattern.matches("^(\\s+)?[0-9]+(\\s+)?[s,S](\\s+)?$", timeout)) {
                    connTimeout = readTimeout = Integer.parseInt(timeout.substring(0, timeout.indexOf("S")).trim()) * 1000;
                } else if (Pattern.matches("^(\\s)?[0-9]+(\\s+)?$", timeout)) {
                    connTimeout = readTimeout = Integer.parseInt(timeout.trim()) * 1000;
                }
            } catch (ConfigurationException e0) {
            }

            try {
                if (IS_USE_GROUP_NAME) {
                    timeout = conf.getValue("GROUP" + k, "connTimeout").toUpperCase();
                } else {
                    timeout = conf.getValue(tempDomain, "connTimeout").toUpperCase();
                }
                if (Pattern.matches("^(\\s+)?[0-9]+(\\s+)?[m,M][s,S](\\s+)?$", timeout)) {
                    connTimeout = Integer.parseInt(timeout.substring(0, timeout.indexOf("MS")).trim());
                } else if (Pattern.matches("^(\\s+)?[0-9]+(\\s+)?[s,S](\\s+)?$", timeout)) {
                    connTimeout = Integer.parseInt(timeout.substring(0, timeout.indexOf("S")).trim()) * 1000;
                } else if (Pattern.matches("^(\\s)?[0-9]+(\\s+)?$", timeout)) {
                    connTimeout = Integer.parseInt(timeout.trim()) * 1000;
                }
            } catch (ConfigurationException e0) {
            }
            try {
                if (IS_USE_GROUP_NAME) {
                    timeout = conf.getValue("GROUP" + k, "readTimeout").toUpperCase();
                } else {
                    timeout = conf.getValue(tempDomain, "readTimeout").toUpperCase();
                }
                if (Pattern.matches("^(\\s+)?[0-9]+(\\s+)?[m,M][s,S](\\s+)?$", timeout)) {
                    readTimeout = Integer.parseInt(timeout.substring(0, timeout.indexOf("MS")).trim());
                } else if (Pattern.matches("^(\\s+)?[0-9]+(\\s+)?[s,S](\\s+)?$", timeout)) {
                    readTimeout = Integer.parseInt(timeout.substring(0, timeout.indexOf("S")).trim()) * 1000;
                } else if (Pattern.matches("^(\\s)?[0-9]+(\\s+)?$", timeout)) {
                    readTimeout = Integer.parseInt(timeout.trim()) * 1000;
                }
            } catch (ConfigurationException e0) {
            }

            // linkNum defaults to the marker value -10. A value of 0 is refused and a negative
            // value is made positive, so a missing linkNum yields 10 and -4 yields 4. MASTER reads
            // totalLinkNum instead.
            if (IS_USE_GROUP_NAME) {
                totalLinkNum = conf.getValueInt("GROUP" + k, "linkNum", -10); // 连接池功能模组数量
            } else {
                if ("MASTER".equals(domain)) {
                    totalLinkNum = conf.getValueInt(tempDomain, "totalLinkNum", -10); // 连接池功能模组数量
                } else {
                    totalLinkNum = conf.getValueInt(tempDomain, "linkNum", -10); // 连接池功能模组数量
                }
            }
            boolean ifStaticLinkNum = true;
            if (0 == totalLinkNum) {
                Logger.appendError(ErrorCodes.FRMERR_CONFIG_PARAMETER, "the value of linkNum = %d is invalid",
                    totalLinkNum);
                throw new TAException(ErrorCodes.FRMERR_CONFIG_PARAMETER, "the value of linkNum = %d is invalid",
                    totalLinkNum);
            } else if (totalLinkNum < 0) {
                totalLinkNum *= -1;
            }

            int maxParallel;
            String socketProtocol;
            if (IS_USE_GROUP_NAME) {
                maxParallel = conf.getValueInt("GROUP" + k, "maxParallel", 0); // 最大并行数
                socketProtocol = conf.getValue("GROUP" + k, "socketProtocol", "TCP");
            } else {
                maxParallel = conf.getValueInt(tempDomain, "maxParallel", 0); // 最大并行数
                socketProtocol = conf.getValue(tempDomain, "socketProtocol", "TCP");
            }
            // A maxParallel above the link count makes the pool dynamic, with idleTime defaulting
            // to 60; otherwise maxParallel is set to the link count and the pool is static.
            // Example: linkNum 5 with maxParallel 20 is dynamic, and with maxParallel 0 it becomes
            // 5. A static section keeps idleTime from the previous section.
            if (totalLinkNum < maxParallel) {
                ifStaticLinkNum = false;
                if (IS_USE_GROUP_NAME) {
                    idleTime = conf.getValueInt("GROUP" + k, "idleTime", 60); // 空闲设备剔除时间
                } else {
                    idleTime = conf.getValueInt(tempDomain, "idleTime", 60);
                }
            } else {
                maxParallel = totalLinkNum;
            }
            // A null protocol from the configuration falls back to TCP.
            if (null == socketProtocol) {
                socketProtocol = "TCP";
            }

            // 国密协议需要加载国密Provider
            if (socketProtocol.equals(TSocket.PROTOCOL.GMSSL.name())
                || socketProtocol.equals(TSocket.PROTOCOL.GMSSL_DOUBLE.name)) {
                // Each GM provider is created at most once per load and registered with
                // Security.addProvider, which leaves the provider list unchanged when a provider
                // with the same name is already installed.
                if (null == taGmJceProvider) {
                    taGmJceProvider = new TaGmJceProvider();
                    Security.addProvider(taGmJceProvider);
                }
                if (null == taGmJsseProvider) {
                    taGmJsseProvider = new TaGmJsseProvider();
                    Security.addProvider(taGmJsseProvider);
                }
            }
            String ifHeart;
            if (IS_USE_GROUP_NAME) {
                ifHeart = conf.getValue("GROUP" + k, "ifHeart", "yes");
            } else {
                ifHeart = conf.getValue(tempDomain, "ifHeart", "yes");
            }

            // An empty ifHeart counts as yes; anything other than yes or no, in any case, is
            // refused.
            if (null == ifHeart || "".equals(ifHeart)) {
                ifHeart = "yes"; // 是否开启心跳 默认开启心跳
            }
            if (!("yes".equalsIgnoreCase(ifHeart) || "no".equalsIgnoreCase(ifHeart))) {
                Logger.appendError(ErrorCodes.FRMERR_CONFIG_PARAMETER, "the value of ifHeart is Invalid", ifHeart);
                throw new TAException(ErrorCodes.FRMERR_CONFIG_PARAMETER, "the value of ifHeart is Invalid", ifHeart);
            }
            // TLS with a keystore password. The client keystore from TLS.keystorefile is loaded as
            // JKS; if that load fails with an IOException, it is reopened as TPKCS12 with the GM
            // providers and a TX509 key factory. Without TLS.rootCert, TrustManagers stays null;
            // with it, the chain must parse into at least one certificate and is checked together
            // with the CRL by Communication.CertTrustManager.
            if (("TLSv1.2".equals(socketProtocol) || "TLSv1.3".equals(socketProtocol))
                && (!"".equals(keyPassword))) {
                // 通信类型TLS TLSv1.2 TLSv1.3
                keystorefile = conf.getValue("TLS", "keystorefile"); // 证书全路径文件名
                rootCert = conf.getValue("TLS", "rootCert", ""); // 根证书全路径文件名
                crl = conf.getValue("TLS", "crl", ""); // 证书吊销列表
                if (keystorefile == null) {
                    Logger.appendError("TLS communication keyStoreFile can'not be null", keystorefile);
                    throw new TAException("TLS communication keyStoreFile can'not be null", keystorefile);
                }
                try {
                    keystorefile = Utils.getAbsolutePath(keystorefile);
                    rootCert = Utils.getAbsolutePath(rootCert);
                    crl = Utils.getAbsolutePath(crl);
                    jks = new FileInputStream(keystorefile);
                    try {
                        store.load(jks, keyPassword.toCharArray());
                    } catch (IOException ex) {
                        // JKS加载失败时按国密PKCS12加载
                        if (null == taGmJceProvider) {
                            // The GM providers are registered here too, since the TPKCS12 fallback
                            // needs them even for plain TLS.
                            taGmJceProvider = new TaGmJceProvider();
                            Security.addProvider(taGmJceProvider);
                        }
                        if (null == taGmJsseProvider) {
                            taGmJsseProvider = new TaGmJsseProvider();
                            Security.addProvider(taGmJsseProvider);
                        }
                        jks = new FileInputStream(keystorefile);
                        // The fallback reads from a freshly opened stream, since the first one was
                        // already read by the failed JKS load.
                        store = KeyStore.getInstance("TPKCS12", taGmJceProvider);
                        store.load(jks, keyPassword.toCharArray());
                        kmf = KeyManagerFactory.getInstance("TX509", taGmJsseProvider);
                    }
                    // The keystore password also serves as the key password.
                    kmf.init(store, keyPassword.toCharArray());
                    trustManagerFactory.init(store);

                    KeyManagers = kmf.getKeyManagers();
                    if (Strings.isNull(rootCert)) {
                        TrustManagers = null; // 未配置根证书时按JDK默认信任库验证服务端证书
                    } else {
                        X509Certificate[] _caArray = CertUtils.getCertChain(rootCert);
                        if (null != _caArray && _caArray.length > 0) {
                            TrustManagers = new TrustManager[] {
                                new Communication.CertTrustManager(_caArray, Communication.loadCrl(crl))
                            };
                        } else {
                            Logger.appendError("An error occurred while parsing and validating the root certificate chain.");
                            throw new TAException("An error occurred while parsing and validating the root certificate chain.");
                        }
                    }

                    jks.close();
                } catch (FileNotFoundException e) {
                    Logger.appendError("load KeyStoreFile Faild.<%s>", keystorefile);
                    throw new TAException("load KeyStoreFile Faild.<%s>", keystorefile);
                } catch (KeyStoreException e) {
                    Logger.appendError("Key/Trust ManagerFactory.init Faild.", e);
                    throw new TAException("Key/Trust ManagerFactory.init Faild.>", e);
                } catch (CertificateException e) {
                    Logger.appendError("keyStore.load Faild.", e);
                    throw new TAException("keyStore.load Faild.", e);
                } catch (UnrecoverableKeyException e) {
                    Logger.appendError("KeyManagerFactory.init Faild.", e);
                    throw new TAException("KeyManagerFactory.init Faild.", e);
                } catch (IOException e) {
                    Logger.appendError("FileInputStream reader Faild.", e);
                    throw new TAException("FileInputStream reader Faild.", e);
                } catch (NoSuchAlgorithmException e) {
                    Logger.appendError("When TLSsocket at KeyStore.load() or KeyManagerFactory.init() Faild.", e);
                    throw new TAException("When TLSsocket at KeyStore.load() KeyManagerFactory.init() Faild.", e);
                }

            } else if ("TLSv1.2".equals(socketProtocol) || "TLSv1.3".equals(socketProtocol)) {
                // TLS without a password: no client key managers are set, and the server is
                // checked against TLS.rootCert when that is configured.
                Logger.appendDebug("Create null keyManagers & trustList for null password");
                // 密钥库密码为空时不加载客户端证书
                rootCert = conf.getValue("TLS", "rootCert", ""); // 根证书全路径文件名
                crl = conf.getValue("TLS", "crl", ""); // 证书吊销列表
                KeyManagers = null;
                if (Strings.isNull(rootCert)) {
                    TrustManagers = null; // 未配置根证书时按JDK默认信任库验证服务端证书
                } else {
                    rootCert = Utils.getAbsolutePath(rootCert);
                    crl = Utils.getAbsolutePath(crl);
                    X509Certificate[] _caArray = CertUtils.getCertChain(rootCert);
                    if (null != _caArray && _caArray.length > 0) {
                        TrustManagers = new TrustManager[] {
                            new Communication.CertTrustManager(_caArray, Communication.loadCrl(crl))
                        };
                    } else {
                        Logger.appendError("An error occurred while parsing and validating the root certificate chain.");
                        throw new TAException("An error occurred while parsing and validating the root certificate chain.");
                    }
                }
            } else if (TSocket.PROTOCOL.HTTPS_DOUBLE.name.equals(socketProtocol)) {
                // Two-way HTTPS: client keys and trust both come from one keystore, loaded with
                // the same JKS-then-TPKCS12 fallback as TLS. This branch relies on the keystore
                // and factories that are created only when a keystore password was given.
                keystorefile = conf.getValue("TLS", "keystorefile"); // 证书全路径文件名
                crl = conf.getValue("TLS", "crl", ""); // 证书吊销列表
                if (keystorefile == null) {
                    Logger.appendError("TLS communication keyStoreFile can'not be null", keystorefile);
                    throw new TAException("TLS communication keyStoreFile can'not be null", keystorefile);
                }
                try {
                    keystorefile = Utils.getAbsolutePath(keystorefile);
                    crl = Utils.getAbsolutePath(crl);
                    jks = new FileInputStream(keystorefile);
                    try {
                        store.load(jks, keyPassword.toCharArray());
                    } catch (IOException ex) {
                        // JKS加载失败时按国密PKCS12加载
                        if (null == taGmJceProvider) {
                            taGmJceProvider = new TaGmJceProvider();
                            Security.addProvider(taGmJceProvider);
                        }
                        if (null == taGmJsseProvider) {
                            taGmJsseProvider = new TaGmJsseProvider();
                            Security.addProvider(taGmJsseProvider);
                        }
                        jks = new FileInputStream(keystorefile);
                        store = KeyStore.getInstance("TPKCS12", taGmJceProvider);
                        store.load(jks, keyPassword.toCharArray());
                        kmf = KeyManagerFactory.getInstance("TX509", taGmJsseProvider);
                    }

                    kmf.init(store, keyPassword.toCharArray());
                    trustManagerFactory.init(store);
                    KeyManagers = kmf.getKeyManagers();
                    TrustManagers = trustManagerFactory.getTrustManagers();

                    // A keystore with at most one entry, for example only the client key, is
                    // replaced as trust source by Communication.NullTrustManager.
                    if (store.size() <= 1) {
                        Logger.appendDebug("Length of TrustManagers is %d, use NullX509TrustManager.",
                            TrustManagers.length);
                        TrustManagers = new TrustManager[] {
                            new Communication.NullTrustManager()
                        };
                    }
                    jks.close();
                } catch (FileNotFoundException e) {
                    Logger.appendError("Load KeyStoreFile Faild.<%s>", keystorefile);
                    throw new TAException("Load KeyStoreFile Faild.<%s>", keystorefile);
                } catch (KeyStoreException e) {
                    Logger.appendError("Key/Trust ManagerFactory.init Faild.", e);
                    throw new TAException("Key/Trust ManagerFactory.init Faild.", e);
                } catch (CertificateException e) {
                    Logger.appendError("keyStore.load Faild.", e);
                    throw new TAException("keyStore.load Faild.", e);
                } catch (UnrecoverableKeyException e) {
                    Logger.appendError("KeyManagerFactory.init Faild.", e);
                    throw new TAException("KeyManagerFactory.init Faild.", e);
                } catch (IOException e) {
                    Logger.appendError("FileInputStream reader Faild.", e);
                    throw new TAException("FileInputStream reader Faild.", e);
                } catch (NoSuchAlgorithmException e) {
                    Logger.appendError("When HTTPS-DOUBLE at KeyStore.load() or KeyManagerFactory.init() Faild.", e);
                    throw new TAException("When HTTPS-DOUBLE at KeyStore.load() KeyManagerFactory.init() Faild.", e);
                }
            } else if (TSocket.PROTOCOL.HTTPS.name.equals(socketProtocol)) {
                // https协议时，不验证客户端，服务端证书按JDK默认信任库验证
                KeyManagers = null;
                TrustManagers = null;
            } else if (TSocket.PROTOCOL.GMSSL_DOUBLE.name.equals(socketProtocol)) {
                // GMSSL two-way: separate sign and encryption PFX files plus an optional CA chain,
                // all read from the TLS section, and gmtlsSignPfxPwd is required. taGmJceProvider
                // and taGmJsseProvider are non-null here, because this protocol registered them
                // above.
                try {
                    GMTLS_SIGN_PFX_PATH = conf.getValue("TLS", "gmtlsSignPfxPath", ""); // 签名私钥文件路径
                    GMTLS_SIGN_PFX_PWD = conf.getValue("TLS", "gmtlsSignPfxPwd", ""); // 签名私钥加密密码
                    GMTLS_ENC_PFX_PATH = conf.getValue("TLS", "gmtlsEncPfxPath", ""); // 加密私钥文件路径
                    GMTLS_ENC_PFX_PWD = conf.getValue("TLS", "gmtlsEncPfxPwd", ""); // 加密私钥加密密码
                    GMTLS_CA_CERT_PATH = conf.getValue("TLS", "gmtlsCACertPath", ""); // 根证书路径
                    crl = conf.getValue("TLS", "crl", ""); // 证书吊销列表
                    if (Strings.isNull(GMTLS_SIGN_PFX_PWD)) {
                        Logger.appendError("GMSSL communication gmtlsSignPfxPath can'not be null.",
                            GMTLS_SIGN_PFX_PATH, GMTLS_SIGN_PFX_PWD);
                        throw new TAException("GMSSL communication gmtlsSignPfxPath can'not be null.",
                            GMTLS_SIGN_PFX_PATH, GMTLS_SIGN_PFX_PWD);
                    }
                    GMTLS_SIGN_PFX_PATH = Utils.getAbsolutePath(GMTLS_SIGN_PFX_PATH);
                    GMTLS_ENC_PFX_PATH = Utils.getAbsolutePath(GMTLS_ENC_PFX_PATH);
                    GMTLS_CA_CERT_PATH = Utils.getAbsolutePath(GMTLS_CA_CERT_PATH);
                    crl = Utils.getAbsolutePath(crl);

                    ByteArrayOutputStream pfxOs;
                    InputStream pfxIs;
                    X509Certificate[] _caArray = null;
                    // Unlike the one-way GMSSL branch, an unreadable CA chain is only logged, and
                    // the trust manager is then built without a chain.
                    if (!Strings.isNull(GMTLS_CA_CERT_PATH)) {
                        _caArray = CertUtils.getCertChain(GMTLS_CA_CERT_PATH);
                        if (null == _caArray || _caArray.length <= 0) {
                            Logger.appendError("An error occurred while parsing and validating the root certificate chain.");
                        }
                    }
                    // 加载KeyStore实例
                    store = KeyStore.getInstance("TPKCS12", taGmJceProvider);
                    // When an encryption PFX is configured, or no sign path is set,
                    // Communication.buildPfx merges the sign and encryption PFX files into one
                    // in-memory store; otherwise the sign PFX alone is loaded from its file.
                    if (!Strings.isNull(GMTLS_ENC_PFX_PATH) || Strings.isNull(GMTLS_SIGN_PFX_PATH)) {
                        // 将双证书文件整合到一个keystore对象中
                        if (Strings.isNull(GMTLS_ENC_PFX_PWD)) {
                            // The merged store's password is the sign password followed by the
                            // encryption password when the latter is set; kmf.init below reads it
                            // back from Communication.gmtlsKeyPassword.
                            Communication.gmtlsKeyPassword = GMTLS_SIGN_PFX_PWD;
                        } else {
                            Communication.gmtlsKeyPassword = GMTLS_SIGN_PFX_PWD + GMTLS_ENC_PFX_PWD;
                        }
                        pfxOs = Communication.buildPfx(GMTLS_SIGN_PFX_PATH, GMTLS_SIGN_PFX_PWD, GMTLS_ENC_PFX_PATH,
                            GMTLS_ENC_PFX_PWD);
                        pfxIs = new ByteArrayInputStream(pfxOs.toByteArray());
                        store.load(pfxIs, Communication.gmtlsKeyPassword.toCharArray());
                        pfxOs.close();
                        pfxIs.close();
                    } else {
                        Communication.gmtlsKeyPassword = GMTLS_SIGN_PFX_PWD;
                        jks = new FileInputStream(GMTLS_SIGN_PFX_PATH);
                        store.load(jks, GMTLS_SIGN_PFX_PWD.toCharArray());
                        jks.close();
                    }
                    kmf = KeyManagerFactory.getInstance("TX509", taGmJsseProvider);
                    kmf.init(store, Communication.gmtlsKeyPassword.toCharArray()); // 私钥口令即所载PFX的口令
                    KeyManagers = kmf.getKeyManagers();
                    TrustManagers = new X509TrustManager[] {
                        null != _caArray
                            ? new Communication.CertTrustManager(_caArray, Communication.loadCrl(crl))
                            : new Communication.CertTrustManager(Communication.loadCrl(crl))
                    };
                } catch (FileNotFoundException e) {
                    Logger.appendError("load KeyStoreFile Faild.<%s>", keystorefile);
                    throw new TAException("load KeyStoreFile Faild.<%s>", keystorefile);
                } catch (CertificateException e) {
                    Logger.appendError("keyStore.load Faild.", e);
                    throw new TAException("keyStore.load Faild.", e);
                } catch (NoSuchAlgorithmException e) {
                    Logger.appendError("When GMSSLSsocket at KeyStore.load() or KeyManagerFactory.init() Faild.", e);
                    throw new TAException("When GMSSLsocket at KeyStore.load() KeyManagerFactory.init() Faild.", e);
                } catch (UnrecoverableKeyException e) {
                    Logger.appendError("KeyManagerFactory.init Faild.", e);
                    throw new TAException("KeyManagerFactory.init Faild.", e);
                } catch (IOException e) {
                    Logger.appendError("FileInputStream reader Faild.", e);
                    throw new TAException("FileInputStream reader Faild.", e);
                } catch (KeyStoreException e) {
                    Logger.appendError("KeyStore operation Faild.", e);
                    throw new TAException("KeyStore operation Faild.", e);
                }
            } else if (TSocket.PROTOCOL.GMSSL.name.equals(socketProtocol)) {
                // One-way GMSSL: no client keys are set. Without gmtlsCACertPath a trust manager
                // holding only the CRL is used, and a configured but unreadable chain is refused.
                GMTLS_CA_CERT_PATH = conf.getValue("TLS", "gmtlsCACertPath", "");
                crl = conf.getValue("TLS", "crl", "");
                GMTLS_CA_CERT_PATH = Utils.getAbsolutePath(GMTLS_CA_CERT_PATH);
                crl = Utils.getAbsolutePath(crl);
                KeyManagers = null;
                if (Strings.isNull(GMTLS_CA_CERT_PATH)) {
                    TrustManagers = new TrustManager[] {
                        new Communication.CertTrustManager(Communication.loadCrl(crl))
                    };
                } else {
                    X509Certificate[] _caArray = CertUtils.getCertChain(GMTLS_CA_CERT_PATH);
                    if (null == _caArray || _caArray.length <= 0) {
                        Logger.appendError("An error occurred while parsing and validating the root certificate chain.");
                        throw new TAException("An error occurred while parsing and validating the root certificate chain.");
                    }
                    TrustManagers = new TrustManager[] {
                        new Communication.CertTrustManager(_caArray, Communication.loadCrl(crl))
                    };
                }
            }

            // Flat mode: the configured host is resolved on every load, and DNS_LIST records it as
            // written. With ifParseDns, each resolved address gets its own driver, numbered k_1,
            // k_2 and so on.
            if (!IS_USE_GROUP_NAME) {
                InetAddress[] addresses;
                try {
                    addresses = InetAddress.getAllByName(host); // 每次都解析保证DNS的信息
                } catch (UnknownHostException e) {
                    Logger.appendError("parse HOST[%d]'s host<%s> Failed.", k, host);
                    throw new TAException("parse HOST[%d]'s host<%s> Failed.", k, host);
                }
                DNS_LIST.add(host);

                int addressIndex = 0;
                for (InetAddress addressCur : addresses) {
                    // IS_CHECK_DNS_TIME turns on when an address differs from the host text. After
                    // the first address, host already holds an address, so later addresses are
                    // compared with the previous one.
                    if (ifParseDns) {
                        if (!host.equals(addressCur.getHostAddress())) {
                            IS_CHECK_DNS_TIME = true;
                        }
                        host = addressCur.getHostAddress();
                    } else {
                        // 不解析DNS时只使用第一个地址
                        host = addressCur.getHostName();
                        if (addressIndex >= 1) {
                            break;
                        }
                        addressIndex++;
                    }
                    IP_LIST.add(host);
                    HsmDriver hsm;
                    try {
                        hsm = Communication.createDriver(deviceModel);
                        hsm.hsmNo = k + "_" + linkNo; // <HOST配置号>_<驱动序号>
                        hsm.waitingTime = waitingTime;
                        // Every driver of the section carries the section weight, so a section of
                        // weight 50 whose host resolves to two addresses adds 100 to the total
                        // checked in workType 2.
                        hsm.weight = groupWeight;
                        hsm.initType = initType;// 0:默认超时等待 1:跳出单个IP
                        hsm.heartBeatInterval = heartBeatInterval;
                        linkNo++;
                        weightRandom.add(hsm.hsmNo, groupWeight); // 统计所有连接的weight
                        // For TASKMS sections the driver keeps the caller's deviceModel as its
                        // type; other sections use the configured model text, which hsmKey later
                        // normalizes.
                        if (TACryptConst.HsmModelType.TASKMS.name().equalsIgnoreCase(hsmModel)) {
                            hsm.deviceType = deviceModel;
                        } else {
                            hsm.deviceType = hsmModel;
                        }
                        hsm.fipsUserId = fipsUserId;
                        hsm.fipsPinPwd = fipsPinPwd;
                    } catch (TAException e0) {
                        Logger.appendError(e0.getMessage());
                        // A driver that cannot be created ends this section's address loop.
                        break;
                    }
                    // cipherSuites has no default, and a null value is passed on as it is.
                    String cipherSuites = conf.getValue(tempDomain, "cipherSuites", null);
                    try {
                        try {
                            // A configured msgHead is used as text; without one, a random head of
                            // msgHeadLength bytes (default 0) is generated, and a failure there
                            // skips this address without adding a driver. The tail follows the
                            // same rule.
                            hsm.setMsgHeadText(conf.getValue(tempDomain, "msgHead"));
                        } catch (ConfigurationException e) {
                            // 未配置包头时按长度生成随机包头
                            int randomBytes = conf.getValueInt(tempDomain, "msgHeadLength", 0);
                            try {
                                hsm.setRandomMsgHead(randomBytes);
                            } catch (TAException e0) {
                                Logger.appendError(e0, "Connect with Device[%s:%d] Failed.", host, port);
                                continue;
                            }
                        }

                        try {
                            hsm.setMsgTailText(conf.getValue(tempDomain, "msgTail"));
                        } catch (ConfigurationException e) {
                            // 未配置包尾时按长度生成随机包尾
                            int randomBytes = conf.getValueInt(tempDomain, "msgTailLength", 0);
                            try {
                                hsm.setRandomMsgTail(randomBytes);
                            } catch (TAException e0) {
                                Logger.appendError(e0, "Connect with Device[%s:%d] Failed.", host, port);
                                continue;
                            }
                        }
                    } catch (TAException e0) {
                        Logger.appendError(e0, "Connect with Device[%s:%d] Failed.", host, port);
                        continue;
                    }
                    // encodeType defaults to 0.
                    hsm.setEncodeType(conf.getValueInt(tempDomain, "encodeType", 0));

                    try {
                        // Per-driver settings for applyConfig. The listener is attached only in
                        // workType 2, and isPrimary is passed only in workType 1.
                        Map<String, Object> map = new HashMap<String, Object>();
                        map.put("host", host);
                        map.put("port", port);
                        map.put("hsmModel", hsmModel);
                        map.put("ifHeart", ifHeart);
                        map.put("socketProtocol", socketProtocol);
                        map.put("cipherSuites", cipherSuites);
                        map.put("connTimeout", connTimeout);
                        map.put("readTimeout", readTimeout);
                        map.put("ifStaticLinkNum", ifStaticLinkNum);
                        map.put("linkNum", totalLinkNum);
                        map.put("maxParallel", maxParallel);
                        map.put("idleTime", idleTime);
                        map.put("argKeyManagers", KeyManagers);
                        map.put("argTrustManagers", TrustManagers);
                        map.put("sysname", signAppName);
                        map.put("signkey", signSignKey);
                        if (!TACryptConst.IS_TENG_XUN_CLOUD_KMS) {
                            map.put("appId", appId);
                        }
                        map.put("ak", ak);
                        map.put("sk", sk);
                        map.put("validateType", validateType);
                        map.put("hmacAlgorithm", hmacAlgorithm);
                        map.put("gmtlsSignPfxPath", GMTLS_SIGN_PFX_PATH);
                        map.put("gmtlsEncPfxPwd", GMTLS_ENC_PFX_PWD);
                        map.put("gmtlsEncPfxPath", GMTLS_ENC_PFX_PATH);
                        map.put("gmtlsSignPfxPwd", GMTLS_SIGN_PFX_PWD);
                        map.put("gmtlsCACertPath", GMTLS_CA_CERT_PATH);
                        map.put("hsmType", hsmType);
                        if (workType == 2) {
                            hsm.setListener(listener);
                        }
                        map.put("initType", initType);
                        map.put("heartBeatInterval", heartBeatInterval);
                        map.put("ifSocketShared", ifSocketShared); // socket共享功能
                        map.put("charset", charset);
                        map.put("isUseSecurityRandom", isUseSecurityRandom);
                        map.put("isUploadClientIP", isUploadClientIP);
                        if (workType == 1) { // 主备模式
                            map.put("isPrimary", isPrimary);
                        }
                        map.put("heartBeatTimeout", heartBeatTimeout);
                        map.put("hostType", hostType);

                        hsm.applyConfig(map);

                        Logger.appendDebug("loadHSMinfo of hsm.init :<%s>",
                            "host:" + host + ",port:" + port + ",socketProtocol:" + socketProtocol);
                    } catch (TAException e0) {
                        // With initType other than 1, a failed applyConfig aborts the load. Under
                        // TACryptConst.VERSION 1 an error code listed in SF_ERROR_CODE_LIST is
                        // rethrown as it is, and every other failure becomes
                        // FRMERR_SOCKET_NODEVICE. With initType 1 the failure is only logged.
                        if (initType != 1) {
                            if (TACryptConst.VERSION == 1) {
                                if (TACryptConst.SF_ERROR_CODE_LIST.contains(e0.getErrorCode())) {
                                    Logger.appendError(ErrorCodes.getInstance(e0.getErrorCode()),
                                        "Init <%s> error,caused by <%s>",
                                        "host:" + host + ",port:" + port, e0);
                                    throw e0;
                                } else {
                                    Logger.appendError(ErrorCodes.FRMERR_SOCKET_NODEVICE,
                                        "Init <%s> error,caused by <%s>",
                                        "host:" + host + ",port:" + port, e0);
                                    throw new TAException(e0, ErrorCodes.FRMERR_SOCKET_NODEVICE, "Init error  host:" + host + ",port:" + port + ".");
                                }
                            } else {
                                Logger.appendError(ErrorCodes.FRMERR_SOCKET_NODEVICE,
                                    "Init <%s> error,caused by <%s>",
                                    "host:" + host + ",port:" + port, e0);
                                throw new TAException(e0, ErrorCodes.FRMERR_SOCKET_NODEVICE, "Init error  host:" + host + ",port:" + port + ".");

                            }
                        } else {
                            Logger.appendError("hsm.init :<%s> error.",
                                "host:" + host + ",port:" + port + ",socketProtocol:" + socketProtocol);
                        }
                    }
                    // Also reached after an applyConfig failure logged under initType 1, so the
                    // list may hold drivers that failed to initialize.
                    listTemp.add(hsm);
                }
                // listTemp is not reset between HOST sections, so this check needs at least one
                // driver across the sections read so far.
                if (listTemp.isEmpty()) {
                    Logger.appendError(ErrorCodes.FRMERR_SOCKET_NODEVICE, "Init error,no device can use.");
                    throw new TAException(ErrorCodes.FRMERR_SOCKET_NODEVICE, "Init error,no device can use.");
                }
            } else {
                // 组名模式 每个组单独生成密码机列表
                listTemp = new ArrayList<HsmDriver>();
                // Group mode starts a fresh list for each group, so after the loop listTemp holds
                // only the last group's drivers.
                String cipherSuites = conf.getValue("GROUP" + k, "cipherSuites", null);
                // Hosts and ports pair by position; for example, two hosts with the default single
                // port fail here.
                if (hosts.length != ports.length) {
                    Logger.appendError(
                        "host's length must be equals port's length, but now host's length is " + hosts.length
                            + " ,port's length is " + ports.length + ".");
                    throw new TAException(
                        "host's length must be equals port's length, but now host's length is " + hosts.length
                            + " ,port's length is " + ports.length + ".");
                } else {
                    name = conf.getValue("GROUP" + k, "name", "");

                    for (int i = 0; i < hosts.length; i++) {
                        host = hosts[i];
                        // Each port entry must be numeric, or Integer.parseInt throws.
                        port = Integer.parseInt(ports[i]);

                        InetAddress[] addresses;
                        try {
                            addresses = InetAddress.getAllByName(host); // 每次都解析保证DNS的信息
                        } catch (UnknownHostException e) {
                            Logger.appendError("parse HOST[%d]'s host<%s> Failed.", k, host);
                            throw new TAException("parse HOST[%d]'s host<%s> Failed.", k, host);
                        }
                        // DNS and IP entries are prefixed with the group name; for example, name g
                        // and host h give g-h.
                        DNS_LIST.add(name + "-" + host);
                        int addressIndex = 0;
                        for (InetAddress addressCur : addresses) {
                            if (ifParseDns) {
                                if (!host.equals(addressCur.getHostAddress())) {
                                    IS_CHECK_DNS_TIME = true;
                                }
                                host = addressCur.getHostAddress();
                            } else {
                                // 不解析DNS时只使用第一个地址
                                host = addressCur.getHostName();
                                if (addressIndex >= 1) {
                                    break;
                                }
                                addressIndex++;
                            }

                            IP_LIST.add(name + "-" + host);
                            HsmDriver hsm;
                            try {
                                hsm = Communication.createDriver(deviceModel);
                                // linkNo runs across the hosts of one group, so GROUP2 with two
                                // single-address hosts numbers them 2_1_1 and 2_2_2.
                                hsm.hsmNo = k + "_" + (i + 1) + "_" + linkNo; // <GROUP配置号>_<主机序号>_<驱动序号>
                                hsm.waitingTime = waitingTime;
                                hsm.weight = groupWeight; // 组与组的负载均衡
                                hsm.initType = initType;// 0:默认超时等待 1:跳出单个IP
                                hsm.heartBeatInterval = heartBeatInterval;
                                hsm.groupName = name; // 用于区分不同的组
                                linkNo++;
                                weightRandom.add(hsm.hsmNo, groupWeight); // 统计所有连接的weight
                                if (TACryptConst.HsmModelType.TASKMS.name().equalsIgnoreCase(hsmModel)) {
                                    hsm.deviceType = deviceModel;
                                } else {
                                    hsm.deviceType = hsmModel;
                                }
                                hsm.fipsUserId = fipsUserId;
                                hsm.fipsPinPwd = fipsPinPwd;
                            } catch (TAException e0) {
                                Logger.appendError(e0.getMessage());
                                break;
                            }
                            try {
                                try {
                                    hsm.setMsgHeadText(conf.getValue("GROUP" + k, "msgHead"));
                                } catch (ConfigurationException e) {
                                    // 未配置包头时按长度生成随机包头
                                    int randomBytes = conf.getValueInt("GROUP" + k, "msgHeadLength", 0);
                                    try {
                                        hsm.setRandomMsgHead(randomBytes);
                                    } catch (TAException e0) {
                                        Logger.appendError(e0, "Connect with Device[%s:%d] Failed.", host, port);
                                        continue;
                                    }
                                }

                                try {
                                    hsm.setMsgTailText(conf.getValue("GROUP" + k, "msgTail"));
                                } catch (ConfigurationException e) {
                                    // 未配置包尾时按长度生成随机包尾
                                    int randomBytes = conf.getValueInt("GROUP" + k, "msgTailLength", 0);
                                    try {
                                        hsm.setRandomMsgTail(randomBytes);
                                    } catch (TAException e0) {
                                        Logger.appendError(e0, "Connect with Device[%s:%d] Failed.", host, port);
                                        continue;
                                    }
                                }
                            } catch (TAException e0) {
                                Logger.appendError(e0, "Connect with Device[%s:%d] Failed.", host, port);
                                continue;
                            }
                            hsm.setEncodeType(conf.getValueInt("GROUP" + k, "encodeType", 0));

                            try {
                                Map<String, Object> map = new HashMap<String, Object>();
                                map.put("host", host);
                                map.put("port", port);
                                map.put("hsmModel", hsmModel);
                                map.put("ifHeart", ifHeart);
                                map.put("socketProtocol", socketProtocol);
                                map.put("cipherSuites", cipherSuites);
                                map.put("connTimeout", connTimeout);
                                map.put("readTimeout", readTimeout);
                                map.put("ifStaticLinkNum", ifStaticLinkNum);
                                if ("MASTER".equals(domain)) {
                                    map.put("linkNum", 0);
                                    map.put("totalLinkNum", totalLinkNum);
                                } else {
                                    map.put("linkNum", totalLinkNum);
                                }
                                map.put("maxParallel", maxParallel);
                                map.put("idleTime", idleTime);
                                map.put("argKeyManagers", KeyManagers);
                                map.put("argTrustManagers", TrustManagers);
                                map.put("sysname", signAppName);
                                map.put("signkey", signSignKey);
                                if (!TACryptConst.IS_TENG_XUN_CLOUD_KMS) {
                                    map.put("appId", appId);
                                }
                                map.put("ak", ak);
                                map.put("sk", sk);
                                map.put("validateType", validateType);
                                map.put("hmacAlgorithm", hmacAlgorithm);
                                map.put("gmtlsSignPfxPath", GMTLS_SIGN_PFX_PATH);
                                map.put("gmtlsEncPfxPwd", GMTLS_ENC_PFX_PWD);
                                map.put("gmtlsEncPfxPath", GMTLS_ENC_PFX_PATH);
                                map.put("gmtlsSignPfxPwd", GMTLS_SIGN_PFX_PWD);
                                map.put("gmtlsCACertPath", GMTLS_CA_CERT_PATH);
                                map.put("hsmType", hsmType);
                                if (workType == 2) {
                                    hsm.setListener(listener);
                                }
                                map.put("initType", initType);
                                map.put("heartBeatInterval", heartBeatInterval);
                                map.put("ifSocketShared", ifSocketShared); // socket共享功能
                                map.put("charset", charset);
                                map.put("isUseSecurityRandom", isUseSecurityRandom);
                                map.put("isUploadClientIP", isUploadClientIP);
                                if (workType == 1) { // 主备模式
                                    map.put("isPrimary", isPrimary);
                                }
                                map.put("heartBeatTimeout", heartBeatTimeout);
                                map.put("hostType", hostType);
                                hsm.applyConfig(map);
                                Logger.appendDebug("loadHSMinfo of hsm.init :<%s>",
                                    "host:" + host + ",port:" + port + ",socketProtocol:" + socketProtocol);
                            } catch (TAException e0) {
                                // Failure handling is the same as in flat mode.
                                if (initType != 1) {
                                    if (TACryptConst.VERSION == 1) {
                                        if (TACryptConst.SF_ERROR_CODE_LIST.contains(e0.getErrorCode())) {
                                            Logger.appendError(ErrorCodes.getInstance(e0.getErrorCode()),
                                                "Init <%s> error,caused by <%s>",
                                                "host:" + host + ",port:" + port, e0);
                                            throw e0;
                                        } else {
                                            Logger.appendError(ErrorCodes.FRMERR_SOCKET_NODEVICE,
                                                "Init <%s> error,caused by <%s>",
                                                "host:" + host + ",port:" + port, e0);
                                            throw new TAException(e0, ErrorCodes.FRMERR_SOCKET_NODEVICE, "Init error  host:" + host + ",port:" + port + "." );
                                        }
                                    } else {
                                        Logger.appendError(ErrorCodes.FRMERR_SOCKET_NODEVICE,
                                            "Init <%s> error,caused by <%s>",
                                            "host:" + host + ",port:" + port, e0);
                                        throw new TAException(e0, ErrorCodes.FRMERR_SOCKET_NODEVICE, "Init error  host:" + host + ",port:" + port + "." );

                                    }
                                } else {

                                    Logger.appendError("hsm.init :<%s> error.",
                                        "host:" + host + ",port:" + port + ",socketProtocol:" + socketProtocol);
                                }
                            }
                            listTemp.add(hsm);
                        }
                    }
                    // Each group must end up with at least one driver.
                    if (listTemp.isEmpty()) {
                        Logger.appendError(ErrorCodes.FRMERR_SOCKET_NODEVICE, "Init error,no device can use.");
                        throw new TAException(ErrorCodes.FRMERR_SOCKET_NODEVICE, "Init error,no device can use.");
                    }

                    HsmDriver[] checkListHsm = new HsmDriver[listTemp.size()];
                    listTemp.toArray(checkListHsm);
                    // A later GROUP section with the same name replaces the earlier one in
                    // groupHsms.
                    groupHsms.put(name, new DriverGroup(name, checkListHsm, 0));
                }
            }
        } // end for HOST

        // Weights are checked only in workType 2. The loop reads the key of the last entry of
        // getHostNoAndWeight and requires it to be 100, so sections weighted 30 and 70 with one
        // address each pass, while 30 and 60 fail.
        if (workType == 2 && (listTemp.size() > 0 || groupHsms.size() > 0)) {
            // 加权模式 最后一项的key为所有权重之和
            int maxWeight = 0, n = 0;
            Map hostNoAndWeight = weightRandom.getHostNoAndWeight();
            for (Iterator iterator = hostNoAndWeight.entrySet().iterator(); iterator.hasNext();) {
                if (n == hostNoAndWeight.size() - 1) {
                    maxWeight = (Integer)((Map.Entry)iterator.next()).getKey();
                } else {
                    iterator.next();
                }
                n++;
            }

            if (maxWeight != 100) {
                Logger.appendError("this workType = 2 and the sum of the weights of all IPS must be 100.");
                throw new TAException("this workType = 2 and the sum of the weights of all IPS must be 100.");
            }
            // Built only here, so weightRandomNormal stays null outside workType 2.
            weightRandomNormal = new WeightRandom(weightRandom.getWeightMap()); // 负载均衡数组
        }
        // Primary/standby mode splits drivers by isPrimary into groups keyed MASTER and STANDBY
        // and replaces groupHsms, so any named groups are dropped. In group mode the split sees
        // only the last group's drivers.
        if (workType == 1) {
            IS_USE_GROUP_NAME = true; // 主备模式按MASTER/STANDBY分组
            List<HsmDriver> master = new ArrayList<HsmDriver>();
            List<HsmDriver> standby = new ArrayList<HsmDriver>();

            for (HsmDriver c : listTemp) {
                if (c.isPrimary()) {
                    master.add(c);
                } else {
                    standby.add(c);
                }
            }
            // When drivers exist, both groups need at least one member. With no drivers at all,
            // the check is skipped and groupHsms ends up empty.
            if (listTemp.size() > 0 && (0 == master.size() || 0 == standby.size())) {
                Logger.appendError("In primary backup mode[workType = " + workType
                        + "], at least one master and one standby HSM need to be configured.");
                throw new TAException("In primary backup mode[workType = " + workType
                        + "], at least one master and one standby HSM need to be configured.");
            }

            groupHsms = new HashMap<String, DriverGroup>(2);
            HsmDriver[] masterHsms, standbyHsms;
            if (master.size() > 0) {
                masterHsms = new HsmDriver[master.size()];
                groupHsms.put("MASTER", new DriverGroup("MASTER", master.toArray(masterHsms), 0));
            }
            if (standby.size() > 0) {
                standbyHsms = new HsmDriver[standby.size()];
                groupHsms.put("STANDBY", new DriverGroup("STANDBY", standby.toArray(standbyHsms), 0));
            }
        }
        // updatePool, applyHostArguments, updateMasterPool and mergeHsmDrivers read these keys;
        // renaming one here means renaming it in those readers.
        retMap.put("IS_EKMS_HP_VERSION", IS_EKMS_HP_VERSION);// 是否为EKMS中间件HP版本
        retMap.put("conf", conf);
        retMap.put("hsmModel", hsmModel);
        retMap.put("allHsms", listTemp); // 不支持组名模式时有效
        retMap.put("groupHsms", groupHsms); // 支持组名模式时有效
        retMap.put("weightRandom", weightRandom); // 负载均衡算法
        retMap.put("weightRandomNormal", weightRandomNormal);
        retMap.put("JKSKeyStore", store);
        retMap.put("kmf", kmf);
        retMap.put("workType", workType);
        retMap.put("initType", initType);
        retMap.put("retryTime", retryTime);
        retMap.put("retryCount", retryCount);
        retMap.put("ifParseDns", ifParseDns);
        retMap.put("ifReturnRetryMsg", ifReturnRetryMsg);
        retMap.put("ifSocketShared", ifSocketShared); // socket共享功能
        retMap.put("charset", charset);
        retMap.put("isUseSecurityRandom", isUseSecurityRandom);
        retMap.put("isUploadClientIP", isUploadClientIP);
        retMap.put("checkDnsTime", checkDnsTime);
        retMap.put("DNS_LIST", DNS_LIST);
        retMap.put("IP_LIST", IP_LIST);
        retMap.put("ifCheckConfigModify", ifCheckConfigModify);
        // true after workType 1 even when no GROUP section was named.
        retMap.put("IS_USE_GROUP_NAME", IS_USE_GROUP_NAME);
        retMap.put("checkConfigTime", checkConfigTime);
        retMap.put("IS_START_MONITOR", isMonitor);
        retMap.put("monitorArgument", monitorArgument);
        retMap.put("hsmType", hsmType);
        retMap.put("IS_CHECK_DNS_TIME", IS_CHECK_DNS_TIME);
        retMap.put("taGmJceProvider", taGmJceProvider);
        retMap.put("taGmJsseProvider", taGmJsseProvider);
        retMap.put("jks", jks);
        retMap.put("KeyManagers", KeyManagers);
        retMap.put("TrustManagers", TrustManagers);
        // totalLinkNum is returned only for MASTER, where buildClusterDrivers and the cluster
        // fingerprint need it.
        if ("MASTER".equals(domain)) {
            retMap.put("totalLinkNum", totalLinkNum);
        }
        retMap.put("gmtlsSignPfxPath", GMTLS_SIGN_PFX_PATH);
        retMap.put("gmtlsEncPfxPwd", GMTLS_ENC_PFX_PWD);
        retMap.put("gmtlsEncPfxPath", GMTLS_ENC_PFX_PATH);
        retMap.put("gmtlsSignPfxPwd", GMTLS_SIGN_PFX_PWD);
        retMap.put("gmtlsCACertPath", GMTLS_CA_CERT_PATH);
        retMap.put("keystorefile", keystorefile);
        retMap.put("rootCert", rootCert);
        retMap.put("crl", crl);
        retMap.put("heartBeatInterval", heartBeatInterval);
        retMap.put("heartBeatTimeout", heartBeatTimeout);
        retMap.put("hostType", hostType);
        return retMap;
    }
}
