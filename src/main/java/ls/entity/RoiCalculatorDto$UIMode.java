package ls.entity;

public enum RoiCalculatorDto$UIMode {
    FULL,
    LIMITED,
    NO_DATA,
    BAD_DATA
}
