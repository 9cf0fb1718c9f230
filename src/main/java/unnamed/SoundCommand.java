/*
 * Builds a SndCommand from a command code and up to two parameters; the shorter constructors fill
 * the missing values with zero, and toString shows all three fields.
 */
package unnamed;

public class SoundCommand
        extends SndCommand
        implements MemoryBlock {

    public SoundCommand(short aCmd, short aParam1, int aParam2) {
        setCmd(aCmd);
        setParam1(aParam1);
        setParam2(aParam2);
    }

    public SoundCommand(short aCmd, short aParam1) {
        this(aCmd, aParam1, 0);
    }

    public SoundCommand(short aCmd) {
        this(aCmd, (short) 0, 0);
    }

    public SoundCommand() {
        this((short) 0, (short) 0, 0);
    }

    /**
     * Declared final, so no subclass can change this format.
     */
    public final String toString() {
        return "SndCommand[cmd=" + getCmd() + ", param1=" + getParam1()
                + ", param2=" + getParam2() + "]";
    }
}
