package com.SolsaZa.HatemEraqi;

import android.app.Activity;
import android.view.View;

/**
 * Steps through backup ad networks by index and gives the chosen one a container inside the parent
 * view. All state is static, so every instance shares one index and one set of networks.
 */
public final class FallbackNetworkManager implements FallbackController {
    private static final boolean IS_TEST_MODE = false;
    private static final boolean IS_LOGGING_ENABLED = false;

    private static int slotC = -1;
    private static int slotD = -1;
    private static int slotE = -1;
    private static int slotF = -1;
    private static int slotG = -1 ;
    private static int slotH = -1;
    private static int slotI = 0;
    private static int slotJ = -1;
    private static int slotK = -1;
    private static int slotL = -1;
    private static int slotM = -1;
    private static int slotN = -1;
    private static int slotO = -1;
    private static int slotP = -1;
    private static int slotQ = -1;
    private static int slotR = -1;
    private static int slotS = -1;
    private static int slotT = -1;
    private static int slotU = -1;
    private static int slotV = -1;
    private static int slotW = -1;
    private static int slotX = -1;
    private static int slotY = -1;
    private static int slotZ = -1;
    private static int slotAa = -1;
    private static int slotBb = -1;
    private static int slotCc = -1;
    private static int slotDd = -1;
    private static int slotEe = -1;
    private static int slotFf = -1;

    private static AlphaAdNetwork fallbackNetworkH;
    private static BetaAdNetwork fallbackNetworkI;
    private static GammaAdNetwork fallbackNetworkJ;
    private static DeltaAdNetwork fallbackNetworkK;
    private static NoopNetworkOne noopNetworkOne;
    private static EpsilonAdNetwork fallbackNetworkM;
    private static LeadBoltNetwork leadBoltNetwork;
    private static ZetaAdNetwork fallbackNetworkO;
    private static NoopNetworkFour noopNetworkFour;
    private static EtaAdNetwork fallbackNetworkQ;
    private static NoopNetworkFive noopNetworkFive;
    private static ThetaAdNetwork fallbackNetworkS;
    private static NoopNetworkThree noopNetworkThree;
    private static NoopNetworkTwo noopNetworkTwo;
    private static IotaAdNetwork fallbackNetworkV;

    private static int currentFallbackIndex = 0;
    private static boolean isLoaded = false;

    /**
     * Evaluates to 9 either way, since max(1, 9) and max(0, 9) are both 9, so the scan never goes
     * past index 9.
     */
    private static final int MAX_FALLBACK = Math.max(IS_TEST_MODE ? 1 : 0, 9);

    /**
     * Forwards onCreate to each network created so far. Fields stay null until a network is first
     * chosen, hence the checks. The order matches onResumeAll and onPauseAll.
     */
    static void onCreateAll(Activity activity) {
        if (fallbackNetworkH != null) fallbackNetworkH.onCreate(activity);
        if (fallbackNetworkI != null) fallbackNetworkI.onCreate(activity);
        if (fallbackNetworkJ != null) fallbackNetworkJ.onCreate(activity);
        if (fallbackNetworkK != null) fallbackNetworkK.onCreate(activity);
        if (noopNetworkOne != null) noopNetworkOne.onCreate(activity);
        if (fallbackNetworkM != null) fallbackNetworkM.onCreate(activity);
        if (leadBoltNetwork != null) leadBoltNetwork.onCreate(activity);
        if (fallbackNetworkO != null) fallbackNetworkO.onCreate(activity);
        if (noopNetworkFour != null) noopNetworkFour.onCreate(activity);
        if (fallbackNetworkQ != null) fallbackNetworkQ.onCreate(activity);
        if (noopNetworkFive != null) noopNetworkFive.onCreate(activity);
        if (fallbackNetworkS != null) fallbackNetworkS.onCreate(activity);
        if (noopNetworkThree != null) noopNetworkThree.onCreate(activity);
        if (noopNetworkTwo != null) noopNetworkTwo.onCreate(activity);
        if (fallbackNetworkV != null) fallbackNetworkV.onCreate(activity);
    }

    static void validateNetworks() {
    }

    /**
     * Same order and null rule as onCreateAll.
     */
    static void onResumeAll(Activity activity) {
        if (fallbackNetworkH != null) fallbackNetworkH.onResume(activity);
        if (fallbackNetworkI != null) fallbackNetworkI.onResume(activity);
        if (fallbackNetworkJ != null) fallbackNetworkJ.onResume(activity);
        if (fallbackNetworkK != null) fallbackNetworkK.onResume(activity);
        if (noopNetworkOne != null) noopNetworkOne.onResume(activity);
        if (fallbackNetworkM != null) fallbackNetworkM.onResume(activity);
        if (leadBoltNetwork != null) leadBoltNetwork.onResume(activity);
        if (fallbackNetworkO != null) fallbackNetworkO.onResume(activity);
        if (noopNetworkFour != null) noopNetworkFour.onResume(activity);
        if (fallbackNetworkQ != null) fallbackNetworkQ.onResume(activity);
        if (noopNetworkFive != null) noopNetworkFive.onResume(activity);
        if (fallbackNetworkS != null) fallbackNetworkS.onResume(activity);
        if (noopNetworkThree != null) noopNetworkThree.onResume(activity);
        if (noopNetworkTwo != null) noopNetworkTwo.onResume(activity);
        if (fallbackNetworkV != null) fallbackNetworkV.onResume(activity);
    }

    static void refreshNetworks() {
    }

    /**
     * Same order and null rule as onCreateAll.
     */
    static void onPauseAll(Activity activity) {
        if (fallbackNetworkH != null) fallbackNetworkH.onPause(activity);
        if (fallbackNetworkI != null) fallbackNetworkI.onPause(activity);
        if (fallbackNetworkJ != null) fallbackNetworkJ.onPause(activity);
        if (fallbackNetworkK != null) fallbackNetworkK.onPause(activity);
        if (noopNetworkOne != null) noopNetworkOne.onPause(activity);
        if (fallbackNetworkM != null) fallbackNetworkM.onPause(activity);
        if (leadBoltNetwork != null) leadBoltNetwork.onPause(activity);
        if (fallbackNetworkO != null) fallbackNetworkO.onPause(activity);
        if (noopNetworkFour != null) noopNetworkFour.onPause(activity);
        if (fallbackNetworkQ != null) fallbackNetworkQ.onPause(activity);
        if (noopNetworkFive != null) noopNetworkFive.onPause(activity);
        if (fallbackNetworkS != null) fallbackNetworkS.onPause(activity);
        if (noopNetworkThree != null) noopNetworkThree.onPause(activity);
        if (noopNetworkTwo != null) noopNetworkTwo.onPause(activity);
        if (fallbackNetworkV != null) fallbackNetworkV.onPause(activity);
    }

    static void onDestroyAll() {
    }

    /**
     * Restarts the sequence, so the next getNextFallbackNetwork call scans from index 1 again.
     */
    @Override
    public final void resetFallbackIndex() {
        currentFallbackIndex = 0;
    }

    @Override
    public final void getNextFallbackNetwork(Activity activity, View parent) {
        // A null parent returns before the index moves, so such a call changes no state.
        if (parent == null) return;

        int currentIndex = currentFallbackIndex;

        AdNetwork nextNetwork = null;

        // The index advances before the scan, even when nothing is chosen, so repeated calls walk
        // forward. Example: index 0 scans 1 to 9 and stores 1; index 9 stores 10 and the loop runs
        // zero times.
        int startIndex = currentIndex + 1;
        currentFallbackIndex = startIndex;

        for (int i = startIndex; i <= MAX_FALLBACK; i++) {
            // LeadBolt 只在测试模式下且索引为 -1 时被选中
            if (IS_TEST_MODE && i == -1) {
                // Store the chosen network's own index so the next call resumes after it.
                currentFallbackIndex = i;
                // Created on first choice and reused after that, so the lifecycle forwarding above
                // reaches it from then on.
                if (leadBoltNetwork == null) leadBoltNetwork = new LeadBoltNetwork();
                nextNetwork = leadBoltNetwork;
                break;
            }
        }

        // Both fields are set before tryShow, so the network already has its controller and
        // fallback flag while it shows.
        if (nextNetwork != null) {
            nextNetwork.fallbackController = this;
            nextNetwork.isFallback = true;
        }

        if (nextNetwork != null) {
            // The network's priority decides which container inside parent is used. If none is
            // found, nothing is shown, but the index stays advanced.
            int priority = nextNetwork.getPriority();
            View adTarget = ViewFinder.findAdContainer(parent, priority);
            if (adTarget != null) {
                nextNetwork.tryShow(activity, adTarget);
            }
        }
    }
}
