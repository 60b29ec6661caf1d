package lib.zte.homecare.entity.Login;

/**
 * The /api/blockPuzzle result: the slider puzzle a user solves before a challenge is issued.
 */
public class BlockPuzzle {
    public String token;
    public String originalImageBase64;
    public String jigsawImageBase64;
}
