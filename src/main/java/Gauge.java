import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A stats block: current weapon category, HP, max HP, strength, armor and
 * agility.  Stat codes used by scripts: 0 HP, 2 agility, 3 strength, 4 armor.
 */
public class Gauge {

  public static int tag = 0;

  public int category;
  public int current;
  public int max;
  public int strength;
  public int armor;
  public int agility;

  public Gauge() {
  }

  public final void setValue(int value) {
    current = value;
  }

  public final void setMax(int value) {
    max = value;
  }

  public final void setAgility(int value) {
    agility = value;
  }

  public final void setStrength(int value) {
    strength = value;
  }

  public final void setArmor(int value) {
    armor = value;
  }

  // the full form adds the weapon category (the player's blocks)
  public final void readFrom(DataInputStream in, boolean full) throws IOException {
    if (full) {
      category = in.readByte();
    }
    current = in.readShort();
    max = in.readShort();
    strength = in.readShort();
    armor = in.readShort();
    agility = in.readShort();
  }

  public final void writeTo(DataOutputStream out, boolean full) throws IOException {
    if (full) {
      out.writeByte(category);
    }
    out.writeShort(current);
    out.writeShort(max);
    out.writeShort(strength);
    out.writeShort(armor);
    out.writeShort(agility);
  }
}
