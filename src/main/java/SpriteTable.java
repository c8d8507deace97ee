/**
 * Holds the sprite resource names and, for each level, the list of sprite sets to load;
 * AnimatedSprite implements it so loadSprites can read these constants unqualified.
 */
public interface SpriteTable
{
	/**
	 * An entry's position is its sprite-set id, used as a sprite's type and as the slot in
	 * AnimatedSprite's static tables, and each name becomes the resource /sprite/<name>.bin. The
	 * 59 names match the 59 slots loadSprites allocates, so adding a name needs a larger
	 * allocation there. In levelSpriteIndices the row is the level id, and the ids may come in any
	 * order because loading is by id.
	 */
	public final String[] spriteNames = { "force_creeping", "force_changeDirect", "force_remember", "player", "cavalry_rabbit", "cavalry_tortoise", "cavalry_wildboar", "mapEat_lolly", "mapEat_meat", "mapEat_banana", "mapEat_apple", "mapEat_grape", "mapEat_heat", "mapEat_capsule", "mapEat_crystal", "mapEat_energy", "mapEat_smaMilk", "mapEat_bigMilk", "effect_hit", "effect_getMapThing", "effect_smoke", "effect_vertigo", "effect_ice", "effect_dead", "effect_PlayerPhoto", "effect_addEXP", "effect_game_ui", "player_bullet", "cavalryBullet_snowball", "cavalryBullet_wave", "changeCavalry", "cameraMove", "dailog", "number", "stage", "enemy2", "enemy4", "enemy5", "enemy7", "enemy13", "enemy14", "enemy15", "enemy16", "boss1", "enemy_bullet_fart", "boss1_bullet_fireball", "boss1_bullet_fire", "boss1_bullet_stone", "mapAdorning_arrow", "organ_awl", "organ_fireball", "organ_flagstone", "organ_flower", "organ_sting", "stools_jump_stool1", "stools_jump_taxiway", "stools_jump_falling", "stools_jump_spring", "stools_jump_lotusleaf" };
	// indices into spriteNames of the sprite sets loaded for each level
	public final static int[][] levelSpriteIndices = {
			{ 48, 0, 1, 2, 31, 32, 33, 34, 3, 27, 30, 4, 28, 5, 29, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 36, 44, 37, 39, 54, 56, 57 },
			{ 48, 0, 1, 2, 31, 32, 33, 34, 3, 27, 30, 4, 28, 5, 29, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 36, 44, 37, 49, 51, 52, 53, 54, 57, 58 },
			{ 48, 0, 1, 2, 31, 32, 33, 34, 3, 27, 30, 4, 28, 5, 29, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 36, 44, 37, 39, 49, 51, 52, 54, 56, 57 },
			{ 48, 0, 1, 2, 31, 32, 33, 34, 3, 27, 30, 4, 28, 5, 29, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 36, 44, 37, 51, 54, 55, 57 },
			{ 48, 0, 1, 2, 31, 32, 33, 34, 3, 27, 30, 4, 28, 5, 29, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 54, 43, 45, 46, 47, 40, 41 },
			{ 48, 0, 1, 2, 31, 32, 33, 34, 3, 27, 30, 4, 28, 5, 29, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 35, 37, 38, 39, 50, 51, 52, 53, 54, 56, 57 },
			{ 48, 0, 1, 2, 31, 32, 33, 34, 3, 27, 30, 4, 28, 5, 29, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 35, 37, 38, 39, 50, 51, 52, 53, 54, 56, 57 } };
}
