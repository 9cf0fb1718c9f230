package unnamed;

/**
 * Marks a record whose bytes are handed to the Toolbox as one block.
 */
public interface MemoryBlock {
}
