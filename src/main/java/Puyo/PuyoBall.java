package Puyo;

/**
 * One falling ball: board column x (1..6), row y (1..12, growing upward) and color (1..4).
 */
public class PuyoBall
{
    public int x;
    public int y;
    public int color;
}
