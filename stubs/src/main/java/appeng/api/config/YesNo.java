// Stand-in for Applied Energistics 2: a yes/no setting value.
package appeng.api.config;

public enum YesNo {
    /**
     * Only YES here; AE2's enum also has NO.
     */
    YES
}
