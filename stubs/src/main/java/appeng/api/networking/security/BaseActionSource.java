// Stand-in for Applied Energistics 2: who causes a storage operation.
package appeng.api.networking.security;

public class BaseActionSource {}
