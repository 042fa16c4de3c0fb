// Stand-in assembly source of the game runtime: one empty function, "ret" on both x86-64 and Arm64.
    .text
    .globl brawl_runtime_entry
brawl_runtime_entry:
    ret
