/*
 * Shows the provisioned servers in a list and drives VPN connections to them. setRecyclerView
 * reads the stored server config, optionally drops "SOCIAL" servers, and hands the list to an
 * adapter whose row click handlers call startConnection or disconnectConnection. startConnection
 * resets any earlier attempt and runs executeTask on a single AsyncTask worker. For most protocols
 * the worker first starts a local TcpProxy, then builds a ClientConfig, saves it as a VpnProfile
 * and launches LaunchVPN. Connection state and the connected server's name live in PrefManager,
 * which configureRow reads to mark the connected row, and the bound OpenVPNService is used to stop
 * the VPN.
 */
package com.cyreno.fragments;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.app.mabrook_vpn.R;
import com.cyreno.Configuration.ClientConfig;
import com.cyreno.NewDashboard.ConnectActivity;
import com.cyreno.Provisioning.Information;
import com.cyreno.Provisioning.ServerConfig;
import com.cyreno.Provisioning.ServerDetails;
import com.cyreno.Tunnel.Config;
import com.cyreno.Tunnel.Constants;
import com.cyreno.Tunnel.LaunchVPN;
import com.cyreno.utilities.CredentialCheck;
import com.cyreno.utilities.PrefManager;
import com.cyreno.utilities.Studio;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Random;

import cyreno.hu.blint.ssldroid.TcpProxy;

import opt.log.OmLogger;

public class ServerListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Filled by mConnection once the bind completes and cleared when the service disconnects, so
     * it is null until then; stopVPN's catch absorbs the resulting exception.
     */
    protected OpenVPNService mService;
    public int imageType = 0;
    /**
     * Adapter index of the selected row, -1 for none; configureRow shows a connect or disconnect
     * button only on the row at this index.
     */
    public int selectedPosition = -1;
    public int connectedPosition = -1;
    /**
     * Index whose ServerDetails selection flag is cleared on disconnect or connect, -1 for none.
     */
    public int prevSelectedPosition = -1;
    public Button floating_action_button;
    ConnectActivity activity;
    /**
     * Replaced rather than edited when the config is reloaded; the adapter keeps the reference it
     * was built with, so setRecyclerView builds a new adapter each time.
     */
    ArrayList<ServerDetails> serversDetailList = new ArrayList<ServerDetails>();
    PrefManager prefManager;

    /**
     * Written on the worker thread in executeTask and stopped from the UI thread in
     * disconnectConnection and onDestroy; volatile makes the latest proxy visible to both threads.
     */
    volatile TcpProxy tp;
    /**
     * Holds the last worker started; createWorkerAsyncTask cancels and replaces it, so at most one
     * is kept.
     */
    AsyncTask<Object, Integer, Integer> workerAsyncTask = null;
    Config config = new Config();
    boolean mBound = false;
    public HashSet<String> mAllowedAppsVpn = new HashSet<>();
    private String TAG = ServerListFragment.class.getSimpleName();
    private SwipeRefreshLayout swipeRefreshLayout;
    private ServerListAdapterOLD mAdapter;
    private RecyclerView serverListContainer;
    private RecyclerView.LayoutManager mLayoutManager;
    private TextView noServerText;
    /**
     * A new Random is created on each use in executeTask and startQuickConnection.
     */
    private Random randomGenerator;
    /**
     * True while a button-triggered refresh runs, so further taps within the 3-second window do
     * nothing.
     */
    private boolean isRefreshList = false;

    /**
     * Sends a provisioning request only while the state is NOT_CONNECTED and no button refresh is
     * in progress. The spinner is stopped by the 3000 ms timer, not by the provisioning response.
     */
    public void onRefreshOnClickButoon() {
        if (prefManager.getConnectionState() == ConnectActivity.VPN_CONNECTION_STATE.NOT_CONNECTED && !isRefreshList) {
            isRefreshList = true;
            // The list cannot be clicked during the refresh window.
            serverListContainer.setClickable(false);
            swipeRefreshLayout.setRefreshing(true);
            ((ConnectActivity) getActivity()).sendProvisiningRequest();
            // The no-argument Handler uses the looper of the calling thread; this runs from a
            // button click on the UI thread, so the reset also runs there.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(false);
                    serverListContainer.setClickable(true);
                    isRefreshList = false;
                }
            }, 3000);
        }
    }


    /**
     * Binds OpenVPNService with BIND_AUTO_CREATE so the service is created if needed; the binder
     * arrives later through mConnection, so mService is still null when this returns.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(getContext(), OpenVPNService.class);
        intent.setAction("de.blinkt.openvpn.START_SERVICE");
        // The cast requires the host to be ConnectActivity; any other host throws
        // ClassCastException.
        activity = (ConnectActivity) getActivity();
        activity.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        prefManager = new PrefManager(getActivity());
        setAllowedApp();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.layout_server_list_fragment, container, false);
    }

    /**
     * Fills mAllowedAppsVpn with a fixed set of package names; because it is a HashSet, repeated
     * calls add nothing new.
     */
    private void setAllowedApp() {
        mAllowedAppsVpn.add("com.whatsapp");
        mAllowedAppsVpn.add("com.skype.android");
        mAllowedAppsVpn.add("com.imo.android.imoim");
        mAllowedAppsVpn.add("com.facebook.katana");
        mAllowedAppsVpn.add("com.google.android.youtube");
        mAllowedAppsVpn.add("com.viber.voip");
        mAllowedAppsVpn.add("com.telepacket.TpSmart");
        mAllowedAppsVpn.add("com.revesoft.itelmobiledialer.dialer");
        mAllowedAppsVpn.add("com.app.topcall");
        mAllowedAppsVpn.add("com.zayan.ui2");
        mAllowedAppsVpn.add("com.newTelDialer");
        mAllowedAppsVpn.add("com.silverdialer.app");
        mAllowedAppsVpn.add("com.s2neon");
        mAllowedAppsVpn.add("com.odiosingle.calls");
    }

    /**
     * Must run before setRecyclerView, which uses serverListContainer and swipeRefreshLayout. A
     * swipe calls onRefresh, and the floating button calls the guarded onRefreshOnClickButoon.
     */
    private void setEventListner(View view) {
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        serverListContainer = view.findViewById(R.id.list_view_server_list);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setRefreshing(false);

        floating_action_button = view.findViewById(R.id.floating_action_button);
        floating_action_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.e("onClick", "floating_action_button" + isRefreshList);
                onRefreshOnClickButoon();
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // activity was set in onCreate, which runs before onViewCreated.
        Intent intent = new Intent(activity, OpenVPNService.class);
        intent.setAction("de.blinkt.openvpn.START_SERVICE");
        activity.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        noServerText = view.findViewById(R.id.no_server_text);
        OmLogger.logger.info("ServerList", "On view created");
        // Views are looked up first because setRecyclerView uses them immediately.
        setEventListner(view);
        setRecyclerView();
    }


    /**
     * Stops the VPN and the local proxy, then unbinds. Setting mConnection to null makes a later
     * onDestroy skip the unbind.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        OmLogger.logger.info(TAG,"onDestroy: ");

        stopVPN();
        if (tp != null) {
            tp.stop();
        }
        if (mConnection != null) {
            activity.unbindService(mConnection);
            mConnection = null;
        }
    }

    /**
     * Reloads servers from the stored config and rebuilds the adapter. Activity.runOnUiThread runs
     * the runnable inline when already on the UI thread, which holds for the callers in this
     * class, so the new list is in place before the adapter below is built.
     */
    public void setRecyclerView() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ServerConfig config = Information.fetchServerConfig(getContext());
                // With no stored config, the previous list and the visibility of the no-server
                // text stay unchanged.
                if (config != null) {
                    OmLogger.logger.info("ServerList", "ServerConfig not null");

                    // On network status 1, servers named "SOCIAL" are left out
                    if (ConnectActivity.networkStatus == 1) {
                        ArrayList<ServerDetails> tempArray = new ArrayList<>();
                        for (int i = 0; i < config.servers.size(); i++) {
                            // Uppercasing makes the match case-insensitive: "Social 2" becomes
                            // "SOCIAL 2" and is dropped, while "Fast 1" is kept.
                            if (!config.servers.get(i).getName().toUpperCase().contains("SOCIAL")) {
                                tempArray.add(config.servers.get(i));
                            }
                        }
                        // A new list is built, so config.servers itself is not changed; the else
                        // branch shares config.servers directly.
                        serversDetailList = tempArray;
                    } else
                        serversDetailList = config.servers;

                    OmLogger.logger.info("ServerList", "Server Detail size ==" + serversDetailList.size());
                    // An empty list shows the no-server text, and any server hides it.
                    if (serversDetailList.size() > 0)
                        noServerText.setVisibility(View.GONE);
                    else
                        noServerText.setVisibility(View.VISIBLE);
                }
            }
        });

        // The adapter is bound to the list reference held at this moment, and its row handlers
        // index serversDetailList by position.
        mAdapter = new ServerListAdapterOLD(activity, serversDetailList);
        mLayoutManager = new LinearLayoutManager(getActivity());
        serverListContainer.setLayoutManager(mLayoutManager);
        serverListContainer.setItemAnimator(new DefaultItemAnimator());
        serverListContainer.setAdapter(mAdapter);

        // Ends the spinner that a swipe started in onRefresh.
        swipeRefreshLayout.setRefreshing(false);

    }

    /**
     * A swipe sends the request without the state check and 3-second guard the button uses; the
     * spinner stops when setRecyclerView runs again.
     */
    @Override
    public void onRefresh() {
        ((ConnectActivity) getActivity()).sendProvisiningRequest();
    }

    public void slideIn(View view) {
        // No animation; INVISIBLE in slideOut keeps the view's layout space, while this only makes
        // it visible.
        view.setVisibility(View.VISIBLE);
    }

    public void slideOut(View view) {
        view.setVisibility(View.INVISIBLE);
    }

    /**
     * disconnectConnection(true) runs first to cancel the old worker, stop the VPN and proxy, and
     * clear selection. The worker then builds the tunnel and VPN asynchronously, so this returns
     * while the state is still CONNECTING.
     */
    public void startConnection(ServerDetails serverDetails) {
        disconnectConnection(true);
        // configureRow compares this stored name to each row's name, ignoring case, to find the
        // connected row.
        prefManager.setConnectionWithServer(serverDetails.getName());
        SelectedServer selectedServer = new SelectedServer(serverDetails.getIp(), serverDetails.getPort(), serverDetails.getProtocol(), serverDetails.getSniList(), serverDetails.getCertificate());
        Studio.log(TAG, "startConnection: ServerDetails:- " + serverDetails.getIp() + " port:- " + serverDetails.getPort() + " sniList:- " + serverDetails.getSniList() + " Protocol:- " + serverDetails.getProtocol());
        createWorkerAsyncTask(selectedServer, activity, CredentialCheck.RequestType.SELECTED_SERVER);
        prefManager.setConnectionState(ConnectActivity.VPN_CONNECTION_STATE.CONNECTING);
        ((ConnectActivity) getActivity()).connecting(serverDetails.getName(), 0);
        ((ConnectActivity) getActivity()).connect_text.setText("Connecting");
    }

    /**
     * Marks the connected profile as disconnected, then asks management to stop. Any exception,
     * including a null mService before the bind completes, is printed and ignored.
     */
    private void stopVPN() {
        OmLogger.logger.info("HomeFragment", "Stopping Vpn");
        try {
            ProfileManager.setConntectedVpnProfileDisconnected(getActivity());
            if (mService.getManagement() != null) {
                mService.getManagement().stopVPN(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * flag tells whether a new connection follows: startConnection passes true, so the state ends
     * as CONNECTING; the row's disconnect button passes false, so it stays NOT_CONNECTED.
     */
    public void disconnectConnection(boolean flag) {
        // cancel(true) interrupts the worker thread; executeTask checks for this after building
        // the tunnel.
        if (workerAsyncTask != null)
            workerAsyncTask.cancel(true);

        //Disabling selected row when disconnet clicked regardless connection found or not
        if (prevSelectedPosition != -1)
            serversDetailList.get(prevSelectedPosition).setSelected(false);

        if (selectedPosition != -1)
            serversDetailList.get(selectedPosition).setSelected(false);

        prevSelectedPosition = -1;
        selectedPosition = -1;

        // An empty server name matches no row, so configureRow clears every highlight.
        prefManager.setConnectionState(ConnectActivity.VPN_CONNECTION_STATE.NOT_CONNECTED);
        prefManager.setConnectionWithServer("");

        selectedPosition = -1;
        imageType = 0;
        // Redraws all rows so buttons and highlights reflect the cleared state.
        mAdapter.notifyDataSetChanged();

        stopVPN();

        // The proxy is stopped after the VPN, which connects through it for protocols other than 5
        // and 6.
        if (tp != null) {
            tp.stop();
        }
        if (flag)
            prefManager.setConnectionState(ConnectActivity.VPN_CONNECTION_STATE.CONNECTING);
    }

    /**
     * Clears selection once connected; the connected row is then highlighted from PrefManager
     * state in configureRow, not from selection flags.
     */
    public void connectionConnected() {
        if (prevSelectedPosition != -1)
            serversDetailList.get(prevSelectedPosition).setSelected(false);

        if (selectedPosition != -1)
            serversDetailList.get(selectedPosition).setSelected(false);
        prevSelectedPosition = -1;
        selectedPosition = -1;
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Runs on the worker thread. Only SELECTED_SERVER is handled, and other request types do
     * nothing. The local Config here hides the field of the same name.
     */
    public void executeTask(SelectedServer request, Context context, CredentialCheck.RequestType requestType) {
        if (requestType == CredentialCheck.RequestType.SELECTED_SERVER) {
            Config config = new Config();
            config.setLocalIp("0.0.0.0");
            randomGenerator = new Random();
            int min = 1;
            int max = 20;
            // nextInt(19) returns 0 to 18, so the port is 1196 to 1214; a draw of 7 gives 1195 + 7
            // + 1 = 1203.
            config.setLocalPort((1195 + randomGenerator.nextInt(max - min) + min));
            config.setClientChildCount(1);
            config.setClientMppc(20000);
            config.setRemoteIp(request.ip);
            config.setRemotePort(request.port);
            // Only the first SNI entry is used; an empty sniList, as direct servers may have, sets
            // none.
            if (!request.sniList.isEmpty())
                config.setSni(request.sniList.get(0));
            // Protocols other than 5 and 6 go through a local TLS tunnel
            if (request.protocol != 5 && request.protocol != 6) {
                OmLogger.logger.info(TAG,"InLocalTunnel");
                // Only one proxy is tracked in tp, so the old one is stopped before it is
                // replaced.
                if (tp != null) {
                    OmLogger.logger.info("[TUNNEL] :: Stopping previous tunnel...");
                    tp.stop();
                }
                OmLogger.logger.info("[TUNNEL] :: About to start tunnel...");
                OmLogger.logger.info("[TUNNEL] : " + config.getRemoteIp());
                OmLogger.logger.info("[TUNNEL] : " + config.getRemotePort());
                OmLogger.logger.info("[TUNNEL] : " + config.getSni());
                tp = new TcpProxy("testVpn", config.getLocalPort(), config.getRemoteIp(), config.getRemotePort(), "", "", config.getSni(), context);
                try {
                    // A failure in serve is only logged; the VPN is still configured below unless
                    // the thread was interrupted.
                    tp.serve();
                } catch (Exception e) {
                    OmLogger.logger.debug("HomeActivity", "Exception ===" + Log.getStackTraceString(e));
                }
            }
            // A disconnect cancels this worker, which then stops the proxy it built and starts no VPN.
            if (Thread.currentThread().isInterrupted()) {
                if (tp != null)
                    tp.stop();
                return;
            }
            // request.cert goes on to ClientConfig.createConfig unchanged.
            configureAndStartVpn(request, config, context, request.cert);
        }
    }

    /**
     * After startConnection's disconnect the field is still non-null, so the else branch cancels
     * it again, clears it, and recurses once; the second call sees null and creates the task.
     * AsyncTask.execute uses the serial executor, so a new worker's doInBackground starts only
     * after an earlier one returns.
     */
    private void createWorkerAsyncTask(SelectedServer request, Context ctx, CredentialCheck.RequestType requestType) {
        if (workerAsyncTask == null) {
            workerAsyncTask = new AsyncTask<Object, Integer, Integer>() {
                @Override
                protected void onCancelled(Integer integer) {
                    super.onCancelled(integer);
                    Log.d("AsynkTask", "Oncancelled ==" + integer);
                }

                @Override
                protected void onCancelled() {
                    super.onCancelled();
                    Log.e("AsynkTask", "Oncancelled ==");
                }

                @Override
                protected Integer doInBackground(Object[] objects) {
                    OmLogger.logger.debug("WorkerAsynk", "Thread Start Running");
                    executeTask(request, ctx, requestType);
                    return null;
                }
            };
            workerAsyncTask.execute();
        } else {
            // cancel(true) interrupts the thread; executeTask checks for it before starting the VPN.
            workerAsyncTask.cancel(true);
            OmLogger.logger.debug("WorkerAsynk", "Thread isCancelled==" + workerAsyncTask.isCancelled());
            workerAsyncTask = null;
            createWorkerAsyncTask(request, ctx, requestType);

        }
    }

    private void configureAndStartVpn(SelectedServer request, Config config, Context context, String cert) {
        OmLogger.logger.info("[TUNNEL] :: VPN Configure");
        try {
            if (request.protocol == 6) {
                ClientConfig cliCfg = new ClientConfig();
                cliCfg.setClientName("client");
                cliCfg.setProtocol("tcp");
                cliCfg.setLocalPort(request.port);
                cliCfg.setCipherMethod("AES-256-CBC");
                cliCfg.setCompression(true);
                cliCfg.setReplay(true);
                cliCfg.setVerbLevel(3);
                cliCfg.setIp(request.ip);
                cliCfg.setSubnet("255.255.255.0");
                // The server's address is passed as the excluded route.
                cliCfg.setExcludedRoutes(config.getRemoteIp());
                cliCfg.setCipherMethod("AES-128-CBC");
                cliCfg.setCompression(false);
                cliCfg.setReplay(false);
                Log.d(TAG, "configureAndStartVpn: InTcp");
                String clientconf = cliCfg.createConfig(context, cert).toString();
                OmLogger.logger.debug("HomeActivity", "ng == " + clientconf);

                // Non-empty text is parsed into a new saved profile and launched; if saving fails,
                // saveProfile returns null and nothing is launched. Empty text falls back to the
                // profile already saved under the fixed name.
                if (clientconf != null && clientconf.trim().length() > 0) {
                    VpnProfile vpProfile = saveProfile(clientconf.getBytes(), context);
                    if (vpProfile != null) {
                        Log.d(TAG, "configureAndStartVpn: VpProfile is not null!");
                        startVPN(vpProfile, context);
                    }
                } else {
                    startVPN(context);
                }
            } else if (request.protocol == 5) {
                ClientConfig cliCfg = new ClientConfig();
                cliCfg.setClientName("client");
                cliCfg.setProtocol("udp");
                cliCfg.setLocalPort(request.port);
                cliCfg.setCipherMethod("AES-256-CBC");
                cliCfg.setCompression(true);
                cliCfg.setReplay(true);
                cliCfg.setVerbLevel(3);
                cliCfg.setSubnet("255.255.255.0");
                cliCfg.setIp(request.ip);
                cliCfg.setExcludedRoutes(config.getRemoteIp());
                cliCfg.setCipherMethod("AES-128-CBC");
                cliCfg.setCompression(false);
                cliCfg.setReplay(false);
                String clientconf = cliCfg.createConfig(context, cert).toString();
                OmLogger.logger.debug("HomeActivity", "ng ==" + clientconf);
                if (clientconf != null && clientconf.trim().length() > 0) {
                    VpnProfile vpProfile = saveProfile(clientconf.getBytes(), context);
                    if (vpProfile != null) {
                        Log.d(TAG, "configureAndStartVpn: VpProfile is not null!");
                        startVPN(vpProfile, context);
                    }
                } else {
                    startVPN(context);
                }
            } else {
                ClientConfig cliCfg = new ClientConfig();
                cliCfg.setClientName("client");
                cliCfg.setProtocol("tcp");
                cliCfg.setLocalPort(1195);
                cliCfg.setCipherMethod("AES-256-CBC");
                // A /32 subnet matches the single loopback address set below.
                cliCfg.setSubnet("255.255.255.255");
                cliCfg.setCompression(true);
                cliCfg.setReplay(true);
                cliCfg.setVerbLevel(3);
                cliCfg.setIp("127.0.0.1");
                // The second setLocalPort call passes the proxy port chosen in executeTask, for
                // example 1203, replacing the 1195 set above.
                cliCfg.setLocalPort(config.getLocalPort());
                cliCfg.setExcludedRoutes(config.getRemoteIp());
                cliCfg.setCipherMethod("AES-128-CBC");
                cliCfg.setCompression(false);
                cliCfg.setReplay(false);
                String clientconf = cliCfg.createConfig(context, cert).toString();
                OmLogger.logger.debug("HomeActivity", "ng ==" + clientconf);
                if (clientconf != null && clientconf.trim().length() > 0) {
                    VpnProfile vpProfile = saveProfile(clientconf.getBytes(), context);
                    if (vpProfile != null) {
                        Log.d(TAG, "configureAndStartVpn: VpProfile is not null!");
                        startVPN(vpProfile, context);
                    }
                } else {
                    startVPN(context);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * context must be able to start an activity; the callers pass the fragment's host activity.
     */
    public void startVPN(VpnProfile profile, Context context) {
        // Start the VPN launcher activity for the given profile
        Intent intent = new Intent(context, LaunchVPN.class);
        // The launcher finds the profile by this UUID extra.
        intent.putExtra(LaunchVPN.EXTRA_KEY, profile.getUUID().toString());
        intent.setAction(Intent.ACTION_MAIN);
        context.startActivity(intent);
    }

    /**
     * Launches the profile saved under Constants.VPN_PROFILE_NAME, and returns silently if there
     * is none.
     */
    private void startVPN(Context context) {
        ProfileManager profileManager = ProfileManager.getInstance(context);
        VpnProfile mSelectedProfile = profileManager.getProfileByName(Constants.VPN_PROFILE_NAME);
        if (mSelectedProfile == null)
            return;
        Intent intent = new Intent(context, LaunchVPN.class);
        intent.putExtra(LaunchVPN.EXTRA_KEY, mSelectedProfile.getUUID().toString());
        intent.setAction(Intent.ACTION_MAIN);
        context.startActivity(intent);
    }

    /**
     * Parses config text into a VpnProfile, gives it the fixed profile name, and saves both the
     * profile and the profile list. getBytes and InputStreamReader both use the platform default
     * charset, so the text survives the round trip. Any parse or save failure returns null.
     */
    private VpnProfile saveProfile(byte[] configBytes, Context context) {

        ConfigParser cp = new ConfigParser();

        try {

            InputStreamReader isr = new InputStreamReader(new ByteArrayInputStream(configBytes));
            cp.parseConfig(isr);
            VpnProfile np = cp.convertProfile();

            ProfileManager pm = ProfileManager.getInstance(context);
            np.mName = Constants.VPN_PROFILE_NAME;
            pm.addProfile(np);
            pm.saveProfile(context, np);
            pm.saveProfileList(context);

            return np;

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Picks a server uniformly at random; with 4 servers nextInt(4) returns 0 to 3. An empty list
     * only shows a toast.
     */
    public void startQuickConnection() {

        if (serversDetailList.size() > 0) {
            randomGenerator = new Random();
            int randomIndex = randomGenerator.nextInt(serversDetailList.size());
            startConnection(serversDetailList.get(randomIndex));
        } else
            Toast.makeText(activity, "Server list is empty", Toast.LENGTH_LONG).show();
    }

    /**
     * Rebuilds the list only while no fragment tagged "CF" is present. runOnUiThread moves the
     * work to the UI thread, and isAdded plus the null checks skip it once the fragment is
     * detached.
     */
    public void gotProvisiongResponse() {
        Log.e("ServerList", "Setting recycle view");
        ConnectionFragment fragment = (ConnectionFragment) activity.getSupportFragmentManager().findFragmentByTag("CF");
        if (fragment == null && activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isAdded() && serversDetailList != null && noServerText != null) {
                        // This reflects the list as it was before the reload; setRecyclerView then
                        // sets the visibility again from the new list.
                        if (serversDetailList.size() > 0)
                            noServerText.setVisibility(View.GONE);
                        else
                            noServerText.setVisibility(View.VISIBLE);

                        setRecyclerView();
                        if (mAdapter != null)
                            mAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    /**
     * On each resume without a "CF" fragment, reloads the servers from the stored config.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.e("ServerList", "Setting recycle view");
        ConnectionFragment fragment = (ConnectionFragment) activity.getSupportFragmentManager().findFragmentByTag("CF");
        if (fragment == null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setRecyclerView();
                    mAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Renders one row per ServerDetails in the list it was given; getItemCount treats a null list
     * as empty.
     */
    public class ServerListAdapterOLD extends RecyclerView.Adapter<MyViewHolder> {

        private Context mContext;
        private ArrayList<ServerDetails> list = new ArrayList<>();

        public ServerListAdapterOLD(Context mContext, ArrayList<ServerDetails> detailsArrayList) {
            this.mContext = mContext;
            this.list = detailsArrayList;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.server_list_item, parent, false);

            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            // position is passed on so the click handlers can index serversDetailList, the list
            // this adapter was built with.
            configureRow(holder, list.get(position), position);
        }

        @Override
        public int getItemCount() {
            return list == null ? 0 : list.size();
        }

        /**
         * Rows are recycled, so every branch sets the logo, both button visibilities, and the
         * highlight explicitly. The logo is chosen by substring: "eti" is tested before "du", each
         * with a "wifi" variant. For example, "Meeting" contains "eti" and "Education" contains
         * "du".
         */
        private void configureRow(final MyViewHolder holder, final ServerDetails serverDetails, final int position) {
            holder.getTvServerName().setText(serverDetails.getName());
            holder.getPositionText().setText(Integer.toString(position));
            if (serverDetails.getName().toLowerCase().contains("eti"))
                holder.serverLogo.setImageDrawable(ContextCompat.getDrawable(getActivity(), serverDetails.getName().toLowerCase().contains("wifi") ? R.drawable.etisalat_wifi : R.drawable.etisalat));
            else if (serverDetails.getName().toLowerCase().contains("du"))
                holder.serverLogo.setImageDrawable(ContextCompat.getDrawable(getActivity(), serverDetails.getName().toLowerCase().contains("wifi") ? R.drawable.du_wifi : R.drawable.du));
            else
                holder.serverLogo.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.default_flag));

            // The button hides itself first, then starts a connection only if validity has not
            // expired and the password is still valid; otherwise it shows the matching toast.
            holder.connectImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    slideOut(holder.connectImage);
                    if (!prefManager.isValidityExpired() && !prefManager.isPasswordInvalid())
                        startConnection(serversDetailList.get(position));
                    else if (prefManager.isValidityExpired())
                        Toast.makeText(activity, "Your validity expired", Toast.LENGTH_LONG).show();
                    else if (prefManager.isPasswordInvalid())
                        Toast.makeText(activity, "Password has changed,please logout and login again with changed password", Toast.LENGTH_LONG).show();
                    else
                        Toast.makeText(activity, "Reattempt exceeded specified number", Toast.LENGTH_LONG).show();
                }
            });

            holder.disconnectImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // false leaves the stored state NOT_CONNECTED after the disconnect.
                    disconnectConnection(false);

                    ((ConnectActivity) getActivity()).disConencted(false);
                    ((ConnectActivity) getActivity()).connect_text.setText("Not Connnected");
                }
            });
            // Tapping the row area starts a connection with the same validity and password checks
            // as the connect button.
            holder.connecLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!prefManager.isValidityExpired() && !prefManager.isPasswordInvalid())
                        startConnection(serversDetailList.get(position));
                    else if (prefManager.isValidityExpired())
                        Toast.makeText(activity, "Your validity expired", Toast.LENGTH_LONG).show();
                    else if (prefManager.isPasswordInvalid())
                        Toast.makeText(activity, "Password has changed,please logout and login again with changed password", Toast.LENGTH_LONG).show();
                    else
                        Toast.makeText(activity, "Reattempt exceeded specified number", Toast.LENGTH_LONG).show();

                }
            });

            // Highlights a row when its name equals the stored server name, ignoring case, and the
            // state is CONNECTED; rows that share the same name are all highlighted.
            if (prefManager.getConnectionWithServer().equalsIgnoreCase(holder.getTvServerName().getText().toString()) && prefManager.getConnectionState() == ConnectActivity.VPN_CONNECTION_STATE.CONNECTED) {
                holder.getConnectedText().setVisibility(View.VISIBLE);
                holder.clickedRowSideLine.setBackgroundColor(getResources().getColor(R.color.madeena_yellow_color));
                holder.rowContent.setBackgroundColor(getResources().getColor(R.color.madeena_selection_background));
            } else {
                holder.clickedRowSideLine.setBackgroundColor(getResources().getColor(R.color.transparent));
                holder.rowContent.setBackgroundColor(getResources().getColor(R.color.transparent));
                holder.getConnectedText().setVisibility(View.GONE);
            }

            // Only the selected row with its flag set shows a button: disconnect if it is the
            // stored server, connect otherwise. Every other row hides both buttons.
            if (position == selectedPosition) {
                if (serverDetails.isSelected) {
                    if (prefManager.getConnectionWithServer().equalsIgnoreCase(holder.getTvServerName().getText().toString())) {
                        slideOut(holder.connectImage);
                        slideIn(holder.disconnectImage);
                    } else {
                        slideOut(holder.disconnectImage);
                        slideIn(holder.connectImage);
                    }
                } else {
                    slideOut(holder.disconnectImage);
                    slideOut(holder.connectImage);
                }
            } else {
                slideOut(holder.disconnectImage);
                slideOut(holder.connectImage);
            }
        }
    }

    /**
     * Looks up row views once per holder so binding does not repeat findViewById; its own onClick
     * does nothing, and the adapter sets the listeners.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView tvServerName, positionText;
        private ImageView connectImage, disconnectImage, serverLogo;
        private RelativeLayout connecLayout, rowContent;
        private RelativeLayout clickableRow;
        private TextView connectedText;
        private LinearLayout clickedRowSideLine;
        private boolean isServerSelected = false;

        public MyViewHolder(View view) {
            super(view);
            tvServerName = view.findViewById(R.id.tv_server_name);
            positionText = view.findViewById(R.id.position_text);
            connectImage = view.findViewById(R.id.connect_button);
            disconnectImage = view.findViewById(R.id.disconnect_button);
            clickableRow = view.findViewById(R.id.clickable_row);
            connectedText = view.findViewById(R.id.connected_text);
            clickedRowSideLine = view.findViewById(R.id.clicked_row_side_line);
            rowContent = view.findViewById(R.id.row_content);
            serverLogo = view.findViewById(R.id.server_logo);
            connecLayout = view.findViewById(R.id.connect_layout);
        }

        @Override
        public void onClick(View v) {

        }

        public TextView getTvServerName() {
            return tvServerName;
        }

        public TextView getPositionText() {
            return positionText;
        }

        public TextView getConnectedText() {
            return connectedText;
        }
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Service connection
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The cast to LocalBinder works only when the service runs in the same process.
            OpenVPNService.LocalBinder binder = (OpenVPNService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
        }

        // Android calls this when the service's process is lost, not on unbindService, so
        // onDestroy's unbind leaves mService set.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mService = null;
            mBound = false;
        }
    };
}
