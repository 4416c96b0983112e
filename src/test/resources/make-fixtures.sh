#!/bin/bash
# Made the committed ELF fixtures once, with Debian's binutils-arm-none-eabi 2.40; CI uses the
# committed files and does not run this.
#   prog-le.elf, prog-be.elf: .text at 0x0 holding 01..08, .data at 0x100 holding 11 22 33 44
#   bss.elf: nothing but a 16-byte .bss
set -e
cd "$(dirname "$0")"
printf '\t.text\n\t.byte 1,2,3,4,5,6,7,8\n\t.data\n\t.byte 0x11,0x22,0x33,0x44\n' > /tmp/prog.s
printf '\t.bss\n\t.space 16\n' > /tmp/bss.s
arm-none-eabi-as -EL -o /tmp/prog-le.o /tmp/prog.s
arm-none-eabi-ld -EL -N -s -Ttext=0 -Tdata=0x100 -o prog-le.elf /tmp/prog-le.o
arm-none-eabi-as -EB -o /tmp/prog-be.o /tmp/prog.s
arm-none-eabi-ld -EB -N -s -Ttext=0 -Tdata=0x100 -o prog-be.elf /tmp/prog-be.o
arm-none-eabi-as -o /tmp/bss.o /tmp/bss.s
arm-none-eabi-ld -N -s -Tbss=0 -o bss.elf /tmp/bss.o
