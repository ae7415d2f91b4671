/*
 * Holds the five flags that CheckEnv reports as JSON keys.
 */
package t.securit.api;

public class CheckEnvResult {
    public boolean IsRooted;
    public boolean isOpenDebug;
    public boolean IsVpnOpen;
    public boolean IsRunEmu;
    public boolean IsRunVirtual;
}
