// Stand-in for Applied Energistics 2: a storage operation caused by a machine.
package appeng.api.networking.security;

public class MachineSource extends BaseActionSource {

    /**
     * The host is dropped here; AE2's source keeps it in its via field.
     */
    public MachineSource(IActionHost via) {}
}
