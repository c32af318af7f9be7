// Stand-in for the Upswing SDK's PartnerPrefConfigData (one.upswing.sdk.partnerprefconfig.domain.model): the
// partner preference entries by key.
package one.upswing.sdk.partnerprefconfig.domain.model;

import java.util.Map;

public class PartnerPrefConfigData {

    private final Map<String, PartnerConfig> partnerConfigs;

    public PartnerPrefConfigData(Map<String, PartnerConfig> partnerConfigs) {
        this.partnerConfigs = partnerConfigs;
    }

    public Map<String, PartnerConfig> getPartnerConfigs() {
        return partnerConfigs;
    }
}
