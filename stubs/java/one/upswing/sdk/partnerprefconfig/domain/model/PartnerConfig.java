// Stand-in for the Upswing SDK's PartnerConfig (one.upswing.sdk.partnerprefconfig.domain.model): one partner's
// preference entry, as Gson reads it from the partner preference JSON.
package one.upswing.sdk.partnerprefconfig.domain.model;

public class PartnerConfig {
}
